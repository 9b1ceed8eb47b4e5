/*
 * Shared Function2 implementation that handles one of nineteen fixed Russian or English label
 * texts, choosing the text by the index stored at construction. Each static constant is the single
 * instance for one index, and LambdaCache wraps these constants. invoke receives a composer and an
 * int flag. Depending on that flag and composer.B(), it either calls composer.P() or passes the
 * label text, an optional StatusTheme colour and fixed trailing ints to P.J0_2.b. All branches
 * return Unit.
 */
package app.healing;

import D2.Function2;
import q2.Unit;

/**
 * Every case casts obj to S.p_2 and obj2 to Number, so callers must pass those types or the cast
 * fails before the label is handled.
 */
public final class LabelComposables implements Function2 {
    /**
     * Constants 0, 1, 11, 12, 13 and 15 pass a StatusTheme colour to P.J0_2.b; the others pass 0L
     * in that position.
     */
    public static final LabelComposables disconnectPrompt = new LabelComposables(0);
    public static final LabelComposables tokenResetPrompt = new LabelComposables(1);
    public static final LabelComposables newGroupLabel = new LabelComposables(2);
    public static final LabelComposables nodeNameLabel = new LabelComposables(3);
    public static final LabelComposables latinInputLabel = new LabelComposables(4);
    public static final LabelComposables groupLabel = new LabelComposables(5);
    public static final LabelComposables bridgeAddressLabel = new LabelComposables(6);
    public static final LabelComposables approveActionPrompt = new LabelComposables(7);
    /**
     * Index 8 passes exactly the same text and arguments as index 2; it exists as a separate
     * instance with its own LambdaCache wrapper.
     */
    public static final LabelComposables newGroupLabelAlt = new LabelComposables(8);
    public static final LabelComposables localAddressLabel = new LabelComposables(9);
    public static final LabelComposables tokenLabel = new LabelComposables(10);
    public static final LabelComposables searchPlaceholder = new LabelComposables(11);
    public static final LabelComposables loginLabel = new LabelComposables(12);
    public static final LabelComposables passwordLabel = new LabelComposables(13);
    public static final LabelComposables excludePatternLabel = new LabelComposables(14);
    public static final LabelComposables connectBridgePrompt = new LabelComposables(15);
    public static final LabelComposables bridgeUrlLabel = new LabelComposables(16);
    public static final LabelComposables defaultUrlLabel = new LabelComposables(17);
    /**
     * Index 18 has no case of its own and reaches the default branch, which supplies the text
     * "Токен", the same as index 10.
     */
    public static final LabelComposables fallbackTokenLabel = new LabelComposables(18);
    /**
     * Selects the switch branch in invoke; it is fixed at construction, and any value outside
     * 0..17 behaves like 18.
     */
    public final int index;

    public LabelComposables(int i) {
        this.index = i;
    }

    /**
     * obj is the composer and obj2 a boxed int of flags; only the low two bits of that int are
     * inspected.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each case skips the group when the composer reports nothing changed
        switch (this.index) {
            case 0: {
                S.p_2 composer = (S.p_2) obj;
                // Worked values: flags 2 or 6 give (x & 3) == 2, so composer.B() decides; flags 0,
                // 1 or 3 go straight to the else branch and P.J0_2.b is always called.
                if ((((Number) obj2).intValue() & 3) == 2 && composer.B()) {
                    composer.P();
                } else {
                    // Coloured cases such as this one pass 390 and 131066 in the trailing ints
                    // where uncoloured cases pass 6 and 131070.
                    P.J0_2.b("Отключиться?", null, StatusTheme.normalColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 390, 0, 131066);
                }
                return Unit.INSTANCE;
            }
            case 1: {
                S.p_2 composer = (S.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer.B()) {
                    composer.P();
                } else {
                    // Warning-coloured text explaining that the token and connection settings will
                    // be reset and a QR code must be scanned again to log in.
                    P.J0_2.b("Токен и настройки подключения будут сброшены. Для повторного входа потребуется сканировать QR-код.", null, StatusTheme.warningColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 390, 0, 131066);
                }
                return Unit.INSTANCE;
            }
            case 2: {
                S.p_2 composer = (S.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer.B()) {
                    composer.P();
                } else {
                    // Plain label: no colour (0L) and the trailing ints 6, 0, 131070, the same
                    // pattern used by cases 3 to 10, 14, 16, 17 and the default.
                    P.J0_2.b("Новая группа", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            case 3: {
                S.p_2 composer = (S.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer.B()) {
                    composer.P();
                } else {
                    P.J0_2.b("Имя ноды (необязательно)", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            case 4: {
                S.p_2 composer = (S.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer.B()) {
                    composer.P();
                } else {
                    // Hint listing the allowed characters for a name: Latin letters, digits, dot,
                    // hyphen or underscore; no check of input happens in this class.
                    P.J0_2.b("Латиница, цифры, точка, дефис или подчёркивание", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            case 5: {
                S.p_2 composer = (S.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer.B()) {
                    composer.P();
                } else {
                    P.J0_2.b("Группа (необязательно)", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            case 6: {
                S.p_2 composer = (S.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer.B()) {
                    composer.P();
                } else {
                    P.J0_2.b("Адрес моста", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            case 7: {
                S.p_2 composer = (S.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer.B()) {
                    composer.P();
                } else {
                    P.J0_2.b("Одобрить действие агента?", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            case 8: {
                S.p_2 composer = (S.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer.B()) {
                    composer.P();
                } else {
                    P.J0_2.b("Новая группа", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            case 9: {
                S.p_2 composer = (S.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer.B()) {
                    composer.P();
                } else {
                    // Label for a local debugging address reached through adb reverse, per its
                    // text.
                    P.J0_2.b("Локальный адрес (отладка, adb reverse)", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            case 10: {
                S.p_2 composer = (S.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer.B()) {
                    composer.P();
                } else {
                    P.J0_2.b("Токен", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            case 11: {
                S.p_2 composer = (S.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer.B()) {
                    composer.P();
                } else {
                    // Unlike the other cases, this one reads composer.k(P.P0_2.a), passes its
                    // field l as an extra argument and uses 65530 instead of 131066 as the last
                    // int.
                    P.J0_2.b("Строка поиска…", null, StatusTheme.warningColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, ((P.O0_2) composer.k(P.P0_2.a)).l, composer, 390, 0, 65530);
                }
                return Unit.INSTANCE;
            }
            case 12: {
                S.p_2 composer = (S.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer.B()) {
                    composer.P();
                } else {
                    // Login and password labels (12 and 13) share the warning colour and the
                    // coloured trailing ints.
                    P.J0_2.b("Логин", null, StatusTheme.warningColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 390, 0, 131066);
                }
                return Unit.INSTANCE;
            }
            case 13: {
                S.p_2 composer = (S.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer.B()) {
                    composer.P();
                } else {
                    P.J0_2.b("Пароль", null, StatusTheme.warningColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 390, 0, 131066);
                }
                return Unit.INSTANCE;
            }
            case 14: {
                S.p_2 composer = (S.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer.B()) {
                    composer.P();
                } else {
                    P.J0_2.b("EXCLUDE pattern", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            case 15: {
                S.p_2 composer = (S.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer.B()) {
                    composer.P();
                } else {
                    // Counterpart to case 0's prompt, using the same normal colour and trailing
                    // ints.
                    P.J0_2.b("Подключиться к мосту?", null, StatusTheme.normalColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 390, 0, 131066);
                }
                return Unit.INSTANCE;
            }
            case 16: {
                S.p_2 composer = (S.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer.B()) {
                    composer.P();
                } else {
                    P.J0_2.b("URL моста", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            case 17: {
                S.p_2 composer = (S.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer.B()) {
                    composer.P();
                } else {
                    // Passes a fixed URL string as the label text rather than a description.
                    P.J0_2.b("https://app.example.com", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            // Reached by index 18 and by any other unmatched index.
            default: {
                S.p_2 composer = (S.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer.B()) {
                    composer.P();
                } else {
                    P.J0_2.b("Токен", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
