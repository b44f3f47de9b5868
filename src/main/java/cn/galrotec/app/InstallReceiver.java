/*
 * Turns PackageInstaller status broadcasts into update status text through Updater.setState. When
 * the installer needs user confirmation, it starts the confirm intent at once if
 * MainActivity.inFront is true, and otherwise stores it in Updater.pendingConfirm. Success clears
 * the text, an aborted install is reported as cancelled, and any other status shows the
 * installer's message or code.
 */
package cn.galrotec.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** 系统安装器把结果回传到这里；用户取消不算失败。 */
public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status extra defaults to STATUS_FAILURE and so reaches the generic failure
        // message.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) return;
            // NEW_TASK is needed because the activity is started from a receiver context rather
            // than an Activity.
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 窗口在前台就立即弹确认框；否则先存起来，留待之后弹出。
            if (MainActivity.inFront) context.startActivity(confirm);
            else Updater.pendingConfirm = confirm;
            Updater.setState("请在系统弹出的窗口里确认更新。");
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            // 安装成功：只清空状态提示。
            Updater.setState("");
            return;
        }
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Updater.setState(status == PackageInstaller.STATUS_FAILURE_ABORTED
                ? "已取消更新。"
                : "更新没有完成：" + (message != null ? message : "安装器返回 " + status));
    }
}
