/*
 * Supplies four pieces of Compose content that all read one captured MutableState. Kind 0 draws a
 * text whose string depends on the state's boolean value. Kind 1 and any kind above 2 draw a
 * button with success and normal colors, and kind 2 draws an icon button. Each button branch first
 * fetches a click callback from the composer's remembered-value slot. The callback is created from
 * the shared state only when the slot still holds the empty sentinel, and is stored back for later
 * passes.
 */
package app.healing;

public final class ContentLambda implements functions.SuspendAction {
    public final int kind;

    public final runtime.MutableState state;

    public ContentLambda(runtime.MutableState state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final Object invoke(final Object composer, final Object i) {
        // The empty sentinel is read once up front so every button branch can tell an unset
        // remembered slot from a stored callback.
        runtime.ComposerEmpty composerempty0 = runtime.ComposerKt.empty;
        runtime.Composer composer_1;
        switch(this.kind) {
            case 0:
                composer_1 = (runtime.Composer)composer;
                // When the low two bits of i equal 2 and the composer reports it is skipping,
                // drawing is skipped. For example, i = 6 gives 6 & 3 = 2 and skips, while i = 3
                // gives 3 and always draws.
                if((((Number)i).intValue() & 3) == 2 && composer_1.isSkipping()) {
                    composer_1.skipToGroupEnd();
                }
                else {
                    // The state must hold a Boolean. A different value type throws
                    // ClassCastException during composition.
                    boolean z = ((Boolean)this.state.getValue()).booleanValue();
                    // Chooses between two fixed strings by the boolean, passing defaults for every
                    // text style argument and a fixed default mask.
                    material.Text.renderText((z ? "\u0418\u043C\u044F, IP, \u0433\u0440\u0443\u043F\u043F\u0430, \u041E\u0421" : "\u041F\u043E\u0438\u0441\u043A \u043D\u043E\u0434"), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer_1, 0, 0, 0x1FFFE);
                }
                return lang.Unit.INSTANCE;

            case 1:
                composer_1 = (runtime.Composer)composer;
                if((((Number)i).intValue() & 3) == 2 && composer_1.isSkipping()) {
                    composer_1.skipToGroupEnd();
                }
                else {
                    // The remember lookup sits in its own replaceable group, which is closed
                    // before the button is drawn so the group holds only the callback slot.
                    composer_1.startReplaceableGroup(-89065434);
                    Object object0 = composer_1.rememberedValue();
                    // Remember the click callback across recompositions.
                    if(object0 == composerempty0) {
                        object0 = new NodeCallbackFactory2(this.state, 4);
                        composer_1.updateRememberedValue(object0);
                    }
                    composer_1.endGroup(false);
                    layout.PaddingSpec contentPadding = material.ButtonDefaults.contentPadding;
                    // Uses the callback from the remembered slot, so a recomposition reuses the
                    // same callback object instead of building a new one.
                    material.Button.renderButton(((functions.Action)object0), null, false, null, material.ButtonDefaults.buttonColors(AppColors.successColor, AppColors.normalColor, composer_1), null, null, null, null, LambdaCache.buttonLabel, composer_1, 0x30000006, 0x1EE);
                }
                return lang.Unit.INSTANCE;

            case 2:
                composer_1 = (runtime.Composer)composer;
                if((((Number)i).intValue() & 3) == 2 && composer_1.isSkipping()) {
                    composer_1.skipToGroupEnd();
                }
                else {
                    // Same remember pattern as kind 1, but the callback is built with kind 12 and
                    // feeds an icon button with no color overrides.
                    composer_1.startReplaceableGroup(1248625452);
                    Object object1 = composer_1.rememberedValue();
                    if(object1 == composerempty0) {
                        object1 = new NodeCallbackFactory2(this.state, 12);
                        composer_1.updateRememberedValue(object1);
                    }
                    composer_1.endGroup(false);
                    material.Button.renderIconButton(((functions.Action)object1), null, false, null, null, null, null, null, null, LambdaCache.iconButtonLabel, composer_1, 0x30000006);
                }
                return lang.Unit.INSTANCE;

            default:
                composer_1 = (runtime.Composer)composer;
                if((((Number)i).intValue() & 3) == 2 && composer_1.isSkipping()) {
                    composer_1.skipToGroupEnd();
                }
                else {
                    // Mirrors kind 1 with its own group key and callback kind 18, and draws the
                    // label from DisplayFlagKeys instead of LambdaCache.
                    composer_1.startReplaceableGroup(933371258);
                    Object object2 = composer_1.rememberedValue();
                    if(object2 == composerempty0) {
                        object2 = new NodeCallbackFactory2(this.state, 18);
                        composer_1.updateRememberedValue(object2);
                    }
                    composer_1.endGroup(false);
                    layout.PaddingSpec contentPadding = material.ButtonDefaults.contentPadding;
                    material.Button.renderButton(((functions.Action)object2), null, false, null, material.ButtonDefaults.buttonColors(AppColors.successColor, AppColors.normalColor, composer_1), null, null, null, null, DisplayFlagKeys.buttonLabel, composer_1, 0x30000006, 0x1EE);
                }
                return lang.Unit.INSTANCE;

        }
    }
}
