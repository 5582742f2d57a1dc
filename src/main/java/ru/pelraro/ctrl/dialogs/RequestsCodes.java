/*
 * Request codes used by message-action result dialogs, each paired with the analytics event name
 * logged through FlurryAgent. The codes are distinct steps of 0x10, so fromCode can map a code
 * back to one constant.
 */
package ru.pelraro.ctrl.dialogs;

import com.flurry.android.FlurryAgent;

public enum RequestsCodes {
    REQUEST_CODE_MOVE_COMPLETE(0x10, "Message_Action_Move"), //16
    REQUEST_CODE_SPAM_COMPLETE(0x20, "Message_Action_MarkSpam"), //32
    REQUEST_CODE_NO_SPAM_COMPLETE(0x30, "Message_Action_MarkNotASpam"), //48
    REQUEST_CODE_REMOVE_COMPLETE(0x40, "Message_Action_MoveToBin"), //64
    REQUEST_CODE_REMOVE_FROM_TRASH_COMPLETE(0x50, "Message_Action_Delete"),//80
    REQUEST_CODE_ARCHIVE_COMPLETE(0x60, "Message_Action_Archive"),//96
    REQUEST_CODE_DELETE_WEB_VIEW(0x70, "Message_Delete_Web_View"),//112
    REQUEST_CODE_EDIT_WEB_VIEW(0x80, "Message_Edit_Web_View");//128

    private final int code;
    private final String eventName;

    private RequestsCodes(int code, String eventName) {
        this.code = code;
        this.eventName = eventName;
    }

    /**
     * A linear scan over the eight values. For example, 32 returns REQUEST_CODE_SPAM_COMPLETE, and
     * an unlisted code such as 17 returns null.
     */
    public static RequestsCodes fromCode(int code) {
        for (RequestsCodes requestCode: values()) {
            if (code == requestCode.code) {
                return requestCode;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }

    public void logFlurryEvent() {
        // Logs only the event name, with no parameters.
        FlurryAgent.logEvent(eventName);
    }
}
