/*
 * Tests the confirm and action dialogs inside a real fragment activity. ResultActivity collects,
 * in order, every result that reaches it or its TargetFragment. MoveDialog replaces the
 * confirmation decision and the completion dialog with static flags that the tests reset. show and
 * click idle the main looper after each step, so that dialog creation and button callbacks have
 * run before the assertions.
 */
package ru.pelraro.ctrl.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.FlurryEvent;

@RunWith(RobolectricTestRunner.class)
public class ActionDialogTest {

    /** Records the results that reach the activity and the target fragment. */
    public static class ResultActivity extends FragmentActivity implements DialogListeners.OnDialogResultListener {
        /**
         * Shared with TargetFragment, so results from both routes land in one list in arrival
         * order.
         */
        final List<String> results = new ArrayList<>();

        @Override
        public void onDialogResult(int requestCode, int resultCode, Intent data) {
            results.add("activity " + requestCode + " " + resultCode);
        }
    }

    public static class TargetFragment extends Fragment {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            ((ResultActivity) getActivity()).results.add("target " + requestCode + " " + resultCode);
        }
    }

    /**
     * Static so the test can read it whichever CountEvent instance is executed; reset before each
     * use.
     */
    static boolean eventRun;

    public static class CountEvent extends FlurryEvent {
        @Override
        public void execute() {
            eventRun = true;
        }
    }

    /**
     * Static state is reset inside each test before the dialog is shown, because it survives from
     * one test to the next.
     */
    public static class MoveDialog extends ActionDialog {
        static boolean confirmRequired;
        static int completed;

        @Override
        boolean isConfirmRequired() {
            return confirmRequired;
        }

        @Override
        protected void showCompleteDialog() {
            completed++;
        }
    }

    private ResultActivity activity() {
        return Robolectric.buildActivity(ResultActivity.class).setup().get();
    }

    private void show(ResultActivity activity, BaseDialogFragment dialog) {
        // commitNow adds the dialog synchronously, and the idle lets the dialog be created and
        // shown before it is used.
        activity.getSupportFragmentManager().beginTransaction().add(dialog, "dialog").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(BaseDialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void confirmAnswersReachTheTargetOrTheActivity() {
        ResultActivity activity = activity();
        TargetFragment target = new TargetFragment();
        activity.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();

        // With a target fragment set, the answer goes to the target's onActivityResult with code
        // 117.
        BaseConfirmDialog yes = BaseConfirmDialog.newInstance(android.R.string.dialog_alert_title, android.R.string.ok);
        yes.setTargetFragment(target, 117);
        show(activity, yes);
        click(yes, AlertDialog.BUTTON_POSITIVE);

        BaseConfirmDialog no = BaseConfirmDialog.newInstance(android.R.string.dialog_alert_title, android.R.string.ok);
        // With no target, only a request code, the answer reaches the activity's onDialogResult as
        // 3231.
        no.setRequestCode(3231);
        show(activity, no);
        click(no, AlertDialog.BUTTON_NEGATIVE);

        assertEquals("target 117 " + Activity.RESULT_OK, activity.results.get(0));
        assertEquals("activity 3231 " + Activity.RESULT_CANCELED, activity.results.get(1));
    }

    @Test
    public void confirmedActionRunsItsEventAndTurnsTheQuestionOff() {
        ResultActivity activity = activity();
        MoveDialog dialog = new MoveDialog();
        // The first argument is the preference key that is later found turned off, once the box is
        // checked and the action confirmed.
        dialog.setArguments(ActionDialog.createArguments("dialog_move_to_bin", 500002L,
                android.R.string.dialog_alert_title, android.R.string.ok, "7"));
        dialog.getArguments().putSerializable("flurry", new CountEvent());
        MoveDialog.confirmRequired = true;
        MoveDialog.completed = 0;
        eventRun = false;
        show(activity, dialog);
        // While confirmation is required, nothing completes until the positive button is pressed.
        assertEquals(0, MoveDialog.completed);

        findCheckBox(dialog).setChecked(true);
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        assertEquals(1, MoveDialog.completed);
        assertTrue(eventRun);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("dialog_move_to_bin", true));
    }

    @Test
    public void actionWithoutConfirmationStartsAtOnce() {
        ResultActivity activity = activity();
        MoveDialog dialog = new MoveDialog();
        // With confirmation off, the empty key and zero value are never used for a question.
        dialog.setArguments(ActionDialog.createArguments("", 0L, android.R.string.dialog_alert_title,
                android.R.string.ok, "7"));
        MoveDialog.confirmRequired = false;
        MoveDialog.completed = 0;
        show(activity, dialog);

        assertEquals(1, MoveDialog.completed);
        // The action ran straight from show, and no dialog was ever created.
        assertNull(dialog.getDialog());
    }

    private static CheckBox findCheckBox(ActionDialog dialog) {
        // The checkbox is expected as the first child of the dialog's custom view container.
        return (CheckBox) ((ViewGroup) dialog.getDialog().findViewById(android.R.id.custom)).getChildAt(0);
    }
}
