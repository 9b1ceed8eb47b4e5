/*
 * Builds a set of a0.a_2 objects once per class load and publishes them as static final fields.
 * Each object wraps one LabelComposables or ActionButtonSlots singleton together with a distinct
 * int and the flag false. Because the fields are static finals assigned in the static initializer,
 * every reader shares the same instances, and first access to any field runs the whole
 * initializer. The class is abstract and has only static members, so it cannot be instantiated
 * directly and serves purely as a holder.
 */
package app.healing;

public abstract class LambdaCache {
    /**
     * Every field here is a blank static final, so Java requires the static block below to assign
     * each exactly once; adding a field without an assignment there fails to compile.
     */
    public static final a0.a_2 spacerItemLambda;
    public static final a0.a_2 bridgeAddressLabelLambda;
    public static final a0.a_2 tokenLabelLambda;
    public static final a0.a_2 applyButtonLambda;
    public static final a0.a_2 scanQrButtonLambda;
    public static final a0.a_2 disconnectButtonLambda;
    public static final a0.a_2 disconnectOutlineButtonLambda;
    public static final a0.a_2 disconnectTextButtonLambda;
    /**
     * These two prompt wrappers hold LabelComposables indices 0 and 1, the coloured confirmation
     * texts.
     */
    public static final a0.a_2 disconnectPromptLambda;
    public static final a0.a_2 tokenResetPromptLambda;
    public static final a0.a_2 newGroupLabelLambda;
    public static final a0.a_2 nodeNameLabelLambda;
    public static final a0.a_2 latinInputLabelLambda;
    public static final a0.a_2 groupLabelLambda;
    public static final a0.a_2 copyButtonLambda;
    public static final a0.a_2 sendButtonLambda;
    public static final a0.a_2 allowButtonLambda;
    public static final a0.a_2 closeTextButtonLambda;
    public static final a0.a_2 approveActionPromptLambda;
    public static final a0.a_2 secondSpacerItemLambda;
    /**
     * Wraps index 8, whose text equals that of newGroupLabelLambda's index 2, yet it is a separate
     * object with a different int.
     */
    public static final a0.a_2 newGroupLabelAltLambda;
    public static final a0.a_2 confirmDeleteButtonLambda;
    public static final a0.a_2 discardDialogButtonLambda;
    public static final a0.a_2 outlinedCopyButtonLambda;
    public static final a0.a_2 saveButtonLambda;
    public static final a0.a_2 shareButtonLambda;

    static {
        // Reading these singletons forces ActionButtonSlots and LabelComposables to initialise
        // first, so each wrapped value is already constructed when passed in.
        ActionButtonSlots spacerItem = ActionButtonSlots.spacerItem;
        // The int passed to each constructor differs from every other one in this block; the third
        // argument is false throughout.
        spacerItemLambda = new a0.a_2(1114348216, spacerItem, false);
        LabelComposables bridgeAddressLabel = LabelComposables.bridgeAddressLabel;
        bridgeAddressLabelLambda = new a0.a_2(-1346519127, bridgeAddressLabel, false);
        LabelComposables localAddressLabel = LabelComposables.localAddressLabel;
        new a0.a_2(-209205500, localAddressLabel, false);
        LabelComposables tokenLabel = LabelComposables.tokenLabel;
        // Wraps index 10, not fallbackTokenLabel at index 18, although both carry the same text.
        tokenLabelLambda = new a0.a_2(-1402200352, tokenLabel, false);
        ActionButtonSlots applyButton = ActionButtonSlots.applyButton;
        applyButtonLambda = new a0.a_2(1597935587, applyButton, false);
        ActionButtonSlots scanQrButton = ActionButtonSlots.scanQrButton;
        scanQrButtonLambda = new a0.a_2(1653336410, scanQrButton, false);
        ActionButtonSlots disconnectButton = ActionButtonSlots.disconnectButton;
        disconnectButtonLambda = new a0.a_2(-1604919425, disconnectButton, false);
        ActionButtonSlots disconnectOutlineButton = ActionButtonSlots.disconnectOutlineButton;
        disconnectOutlineButtonLambda = new a0.a_2(-1731651287, disconnectOutlineButton, false);
        ActionButtonSlots disconnectTextButton = ActionButtonSlots.disconnectTextButton;
        disconnectTextButtonLambda = new a0.a_2(-1606280985, disconnectTextButton, false);
        LabelComposables disconnectPrompt = LabelComposables.disconnectPrompt;
        disconnectPromptLambda = new a0.a_2(39740053, disconnectPrompt, false);
        LabelComposables tokenResetPrompt = LabelComposables.tokenResetPrompt;
        tokenResetPromptLambda = new a0.a_2(-2045058444, tokenResetPrompt, false);
        LabelComposables newGroupLabel = LabelComposables.newGroupLabel;
        newGroupLabelLambda = new a0.a_2(-1349464487, newGroupLabel, false);
        LabelComposables nodeNameLabel = LabelComposables.nodeNameLabel;
        nodeNameLabelLambda = new a0.a_2(-839343855, nodeNameLabel, false);
        LabelComposables latinInputLabel = LabelComposables.latinInputLabel;
        // Wraps the hint label at index 4 that lists the allowed name characters.
        latinInputLabelLambda = new a0.a_2(-1092240647, latinInputLabel, false);
        LabelComposables groupLabel = LabelComposables.groupLabel;
        groupLabelLambda = new a0.a_2(475121736, groupLabel, false);
        ActionButtonSlots copyButton = ActionButtonSlots.copyButton;
        copyButtonLambda = new a0.a_2(684511270, copyButton, false);
        ActionButtonSlots sendButton = ActionButtonSlots.sendButton;
        sendButtonLambda = new a0.a_2(-626210595, sendButton, false);
        ActionButtonSlots allowButton = ActionButtonSlots.allowButton;
        allowButtonLambda = new a0.a_2(-1135801720, allowButton, false);
        ActionButtonSlots closeTextButton = ActionButtonSlots.closeTextButton;
        closeTextButtonLambda = new a0.a_2(-250096118, closeTextButton, false);
        LabelComposables approveActionPrompt = LabelComposables.approveActionPrompt;
        approveActionPromptLambda = new a0.a_2(-263577777, approveActionPrompt, false);
        ActionButtonSlots secondSpacerItem = ActionButtonSlots.secondSpacerItem;
        // A second spacer wrapper around a different ActionButtonSlots constant than
        // spacerItemLambda.
        secondSpacerItemLambda = new a0.a_2(-388184177, secondSpacerItem, false);
        LabelComposables newGroupLabelAlt = LabelComposables.newGroupLabelAlt;
        newGroupLabelAltLambda = new a0.a_2(470528841, newGroupLabelAlt, false);
        ActionButtonSlots confirmDeleteButton = ActionButtonSlots.confirmDeleteButton;
        confirmDeleteButtonLambda = new a0.a_2(-1079794306, confirmDeleteButton, false);
        ActionButtonSlots discardDialogButton = ActionButtonSlots.discardDialogButton;
        discardDialogButtonLambda = new a0.a_2(-1128071833, discardDialogButton, false);
        ActionButtonSlots outlinedCopyButton = ActionButtonSlots.outlinedCopyButton;
        outlinedCopyButtonLambda = new a0.a_2(-1310238312, outlinedCopyButton, false);
        ActionButtonSlots saveButton = ActionButtonSlots.saveButton;
        saveButtonLambda = new a0.a_2(965309057, saveButton, false);
        ActionButtonSlots shareButton = ActionButtonSlots.shareButton;
        // Last assignment; once the block finishes, all fields are set and later reads see the
        // same objects.
        shareButtonLambda = new a0.a_2(-1498940269, shareButton, false);
    }
}
