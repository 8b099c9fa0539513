package top.weldeza.xiangshao.transfer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The transfer screens for one approved computer, named by the "approvalRequestId" extra, which
 * each screen it opens reads again.
 */
public final class TransferCenterActivity extends Activity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setTitle("电脑连接");
        String requestId = getIntent().getStringExtra("approvalRequestId");
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this); title.setText("电脑连接"); root.addView(title);
        if (requestId == null) {
            TextView note = new TextView(this); note.setText("设备授权已失效，请返回我的设备重新确认。");
            root.addView(note);
        } else {
            entry(root, "体测成绩录入", MeasuredEntryTransferActivity.class, requestId);
            entry(root, "训练考勤", TrainingAttendanceTransferActivity.class, requestId);
            entry(root, "赛事名次", MatchPlacementTransferActivity.class, requestId);
            entry(root, "携带其他电脑的记录", TransferRelayActivity.class, requestId);
            entry(root, "找回电脑缺失的任务", TaskRecoveryActivity.class, requestId);
        }
        Button back = new Button(this); back.setText("返回"); back.setOnClickListener(v -> finish());
        root.addView(back);
        scroll.addView(root); setContentView(scroll);
    }

    /** A button that opens screen for the same computer. */
    private void entry(LinearLayout root, String label, Class<? extends Activity> screen, String requestId) {
        Button open = new Button(this); open.setText(label);
        open.setOnClickListener(v -> startActivity(new Intent(this, screen).putExtra("approvalRequestId", requestId)));
        root.addView(open);
    }
}
