/*
 * Gives the shared roll-call sender the training-attendance record item key and page title.
 */
package top.weldeza.xiangshao.transfer;

/**
 * Training-attendance entry into the shared roll-call sender.
 */
public final class TrainingAttendanceTransferActivity extends RollcallTransferActivity {
    @Override protected String recordItem() { return "training_attendance_status"; }
    @Override protected String pageTitle() { return "训练考勤"; }
}
