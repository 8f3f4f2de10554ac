/*
 * Runs the game installer screen: it builds and styles the views, checks storage permission and
 * space through EnvChecker, copies the packaged APK with ApkCopier, and hands the copy to
 * ApkInstaller. EnvChecker and ApkCopier report back through the listener methods this class
 * implements. A good check either starts a copy or, if the game is already installed, offers
 * overwrite or uninstall. The flags uninstallingOld, installingNew and installCancelled carry
 * state across the trip to the system installer or uninstaller, and onResume and PackageReceiver
 * read them to choose the next button. installState, set only through updateInstallButton, decides
 * what the single install button does when tapped.
 */
package garmera.InstallerActivity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import garmera.installer.R;
import garmera.installer.model.AppInfo;
import garmera.installer.util.ApkInstaller;
import garmera.installer.util.InstallChecker;
import garmera.lib.common.dialog.DialogBuilder;
import garmera.lib.common.util.ClipboardUtil;
import garmera.lib.common.util.InstallerConfig;
import garmera.lib.common.util.Logger;
import garmera.lib.common.util.PermissionHelper;

import com.z.ick.ext.action.TL;

import java.util.Locale;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class InstallerActivity extends Activity implements ApkCopier.CopyListener, EnvChecker.EnvCheckListener {

    private ImageView headerImage;
    private ImageView circleBorderImage;
    private ImageView gameIcon;
    private TextView gameName;
    private TextView versionSize;
    private TextView descText;
    private TextView storagePermissionText;
    private TextView storagePermissionStatus;
    private TextView storageText;
    private TextView storageSizeText;
    private Button installButton;
    private ImageView logoImage;
    private TextView qqGroupText;
    private ViewGroup bottomLayout;
    /**
     * Replaced from the "installer.type" config in initViews. The value 1 or 3 gives one style and
     * 2 the other, 3 also hides the bottom layout, and only 1 and 2 show the copy-failure text and
     * copy a group number.
     */
    private int installerType = 1;
    /**
     * Lets the anonymous listeners pass this activity as both Context and callback.
     */
    private InstallerActivity activity;
    private Handler handler = new Handler(Looper.getMainLooper());
    private String gamePackageName = "";
    /**
     * Last non-empty path from onCopyEnd; manual install and the overwrite choice reuse it without
     * copying again.
     */
    private String apkPath = "";
    /**
     * Set when the user picks uninstall; onResume clears it and offers manual install.
     */
    private boolean uninstallingOld = false;
    /**
     * Set when ApkInstaller.install is launched; the next onResume checks the result and clears
     * it.
     */
    private boolean installingNew = false;
    /**
     * Set by the overwrite choice so the next onResume offers manual install even when the package
     * is already present; cleared by a copy failure, a package-added broadcast for the game, or
     * onResume.
     */
    private boolean installCancelled = false;
    /**
     * True once a copy returned a non-empty path; it decides whether manual install or overwrite
     * must copy again.
     */
    private boolean copyFinished = false;
    private PermissionHelper permissionHelper;
    private PackageReceiver packageReceiver;
    private static final int INSTALL_STATE_RECHECK = 0x0001;
    private static final int INSTALL_STATE_CHECKING = 0x0002;
    private static final int INSTALL_STATE_END = 0x0003;
    private static final int INSTALL_STATE_RETRY = 0x0004;
    private static final int INSTALL_STATE_MANUAL = 0x0005;
    /**
     * Starts at 0, which matches no case, so the install button does nothing until
     * updateInstallButton sets a state.
     */
    int installState = 0;

    //检测是否有读取手机状态权限并初始化TL
    private void checkPermissions() {
        // Any Throwable from the permission check or TL.init is ignored, so startup goes on.
        try {
            int hasReadPhoneStatePermission =
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            if (hasReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_PHONE_STATE }, 1);
            } else {
                // TL.init runs only when the permission is already granted at this call; this
                // method does not call it after a grant that follows the request.
                TL.init(this, "YOUR_TL_CHANNEL_ID");
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * CHECKING only records the state and leaves the button as it is; checkInstallEnv has already
     * hidden it.
     */
    private void updateInstallButton(int state) {
        installState = state;
        switch (installState) {
            case INSTALL_STATE_RECHECK:
                installButton.setVisibility(View.VISIBLE);
                installButton.setText("重新检测");
                return;
            case INSTALL_STATE_CHECKING:
                //检测中
                return;
            case INSTALL_STATE_END:
                installButton.setVisibility(View.VISIBLE);
                installButton.setText("打开游戏");
                return;
            case INSTALL_STATE_RETRY:
                installButton.setVisibility(View.VISIBLE);
                installButton.setText("重新解压");
                return;
            case INSTALL_STATE_MANUAL:
                installButton.setVisibility(View.VISIBLE);
                installButton.setText("手动安装");
                return;
        }
    }

    //申请SD卡读写权限
    private void requestStoragePermission(@NonNull String[] permissions) {
        // Success and failure both rerun checkInstallEnv, so the permission row and button reflect
        // the user's answer either way.
        permissionHelper.requestPermissions(InstallerActivity.this, permissions, 2000, new PermissionHelper.PermissionCallback() {
            @Override
            public void onSuccess(int requestCode) {
                Logger.log("Installer", "requestPermission onSuccess checkInstallEnv");
                checkInstallEnv();
            }

            @Override
            public void onFail(int requestCode) {
                Logger.log("Installer", "requestPermission onFail checkInstallEnv");
                checkInstallEnv();
            }
        });
    }

    /**
     * Registers the package receiver first, then binds the views; the views must be bound before
     * styling, loadGameInfo and checkInstallEnv touch them.
     */
    private void initViews() {
        activity = this;
        permissionHelper = new PermissionHelper();

        // Broadcast package names are compared with this resource string to pick out the game.
        gamePackageName = getString(R.string.text_pkg);

        packageReceiver = new PackageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        filter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_FIRST_LAUNCH);
        // These broadcasts carry package: URIs, so without this scheme the filter would match none
        // of them.
        filter.addDataScheme("package");
        registerReceiver(packageReceiver, filter);

        headerImage = findViewById(R.id.iv_header_bg);
        circleBorderImage = findViewById(R.id.iv_circle_border);
        gameIcon = findViewById(R.id.iv_game_icon);
        gameName = findViewById(R.id.tv_game_name);
        versionSize = findViewById(R.id.tv_version_size);
        descText = findViewById(R.id.tv_desc);
        storagePermissionText = findViewById(R.id.tv_permission_external_storage);
        storagePermissionStatus = findViewById(R.id.tv_permission_external_storage_status);
        storageText = findViewById(R.id.tv_storage);
        storageSizeText = findViewById(R.id.tv_storage_size);
        installButton = findViewById(R.id.btn_install);
        logoImage = findViewById(R.id.iv_logo);
        qqGroupText = findViewById(R.id.tv_qq_group);
        bottomLayout = findViewById(R.id.bottom_layout);

        installerType = InstallerConfig.getInt(this, "installer.type");
        Logger.log("Installer", "value:" + installerType);
        switch (installerType) {
            case 1:
                applyCcStyle();
                break;
            case 2:
                applyBlwStyle();
                break;
            case 3:
                applyCcStyle();
                bottomLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        // Must run before checkInstallEnv, which calls EnvChecker.check.
        EnvChecker.init(activity);
        //加载应用信息
        loadGameInfo();
        //检测安装环境
        checkInstallEnv();

        // The environment check has already run above; when permission is missing, each answer to
        // the request runs it again.
        if (!PermissionHelper.checkPermissions(activity,
            new String[]{
                READ_EXTERNAL_STORAGE,
                WRITE_EXTERNAL_STORAGE
            })) {
            showDesc("请开启SD卡读写权限，否则无法解压安装游戏~");
            requestStoragePermission(new String[]{
                READ_EXTERNAL_STORAGE,
                WRITE_EXTERNAL_STORAGE
            });
        }

        // The status label opens the request only while permission is missing; once granted, taps
        // do nothing.
        storagePermissionStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PermissionHelper.checkPermissions(activity,
                    new String[]{
                        READ_EXTERNAL_STORAGE,
                        WRITE_EXTERNAL_STORAGE
                    })) {
                    requestStoragePermission(new String[]{
                        READ_EXTERNAL_STORAGE,
                        WRITE_EXTERNAL_STORAGE
                    });
                }
            }
        });

        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RECHECK, END, RETRY and MANUAL each act; CHECKING and the initial 0 fall through
                // and do nothing.
                switch (installState) {
                    case INSTALL_STATE_RECHECK:
                        //重新检测
                        checkInstallEnv();
                        return;
                    case INSTALL_STATE_END:
                        //打开游戏
                        ApkInstaller.open(activity, gamePackageName);
                        return;
                    case INSTALL_STATE_RETRY:
                        //重新解压
                        ApkCopier.getInstance().setListener(activity).startCopy(activity);
                        return;
                    case INSTALL_STATE_MANUAL:
                        //手动安装
                        if (!copyFinished) {
                            // Acts as if the check passed, so a copy starts if the game is absent,
                            // or the overwrite dialog opens if it is present.
                            onEnvCheck(true, true);
                        } else {
                            //判断是否已经安装
                            if (InstallChecker.isInstalled(activity, gamePackageName)) {
                                showDesc(null);
                                showOverwriteDialog();
                            } else {
                                // Reinstalls from the stored path without copying again.
                                onCopyEnd(apkPath);
                            }
                        }
                        return;
                }
            }
        });

        qqGroupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Other installer types have no group number to copy.
                if (installerType == 1) {
                    ClipboardUtil.copy(activity.getApplicationContext(), "100000001");
                    Toast.makeText(activity.getApplicationContext(), "复制成功", Toast.LENGTH_SHORT).show();
                } else if (installerType == 2) {
                    ClipboardUtil.copy(activity.getApplicationContext(), "100000003");
                    Toast.makeText(activity.getApplicationContext(), "复制成功", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showDesc(String desc) {
        Logger.log("Installer", "showDesc desc:" + desc);
        // Null or empty hides the text with INVISIBLE, so it keeps its layout space.
        if (TextUtils.isEmpty(desc)) {
            descText.setVisibility(View.INVISIBLE);
        } else {
            descText.setVisibility(View.VISIBLE);
            descText.setText(desc);
        }
    }

    private void applyCcStyle() {
        headerImage.setBackgroundResource(R.drawable.ic_cc_header);
        circleBorderImage.setImageResource(R.drawable.ic_cc_circle_border);
        descText.setTextColor(ContextCompat.getColor(this, R.color.color_EE654B));
        installButton.setBackgroundResource(R.drawable.selector_btn_cc);
        logoImage.setImageResource(R.drawable.ic_logo);
        qqGroupText.setBackgroundResource(R.drawable.shape_cc_rectangle_bg);
        qqGroupText.setTextColor(ContextCompat.getColor(this, R.color.color_EE654B));
        qqGroupText.setText(new StringBuilder("玩家QQ群:").append("100000001"));
    }

    private void applyBlwStyle() {
        headerImage.setBackgroundResource(R.drawable.ic_blw_header);
        circleBorderImage.setImageResource(R.drawable.ic_blw_circle_border);
        descText.setTextColor(ContextCompat.getColor(this, R.color.color_7195FE));
        installButton.setBackgroundResource(R.drawable.selector_btn_blw);
        logoImage.setImageResource(R.drawable.ic_logo);
        qqGroupText.setBackgroundResource(R.drawable.shape_blw_rectangle_bg);
        qqGroupText.setTextColor(ContextCompat.getColor(this, R.color.color_8177FB));
        qqGroupText.setText(new StringBuilder("玩家QQ群:").append("100000003"));
    }

    private void loadGameInfo() {
        // Reads icon data for this installer's own package, not gamePackageName.
        AppInfo appInfo = InstallChecker.getAppInfo(activity, getPackageName());
        if (appInfo == null) { //获取不到
            // finish does not end this method, so the return is needed to avoid using a null
            // appInfo.
            finish();
            return;
        }

        //设置游戏图标
        gameIcon.setImageDrawable(appInfo.icon);
        //显示游戏名称
        gameName.setText(R.string.text_name);
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.text_version));
        sb.append(" / ");
        sb.append(getString(R.string.text_play_size));
        versionSize.setText(sb.toString());
    }

    private void checkInstallEnv() {
        //隐藏按钮
        installButton.setVisibility(View.GONE);
        //显示提示文字
        showDesc("正在检测安装环境，请稍后...");

        // The activity is both the context and the EnvCheckListener that gets the results.
        EnvChecker.check(activity, activity);
    }

    private void showOverwriteDialog() {
        DialogBuilder dialog = new DialogBuilder.DialogBuilderStep(this)
            .setTitle("提示")
            .setMessage("您已安装该游戏，若要保存游戏进度，可尝试覆盖安装；若覆盖安装失败，请选择卸载旧版本再安装新版（此方式将重置游戏进度）～")
            .setNegativeText("卸载旧版本").setPositiveText("覆盖安装")
            .setNegativeColor(Color.parseColor("#FFD33D3E"))
            .setPositiveColor(Color.parseColor("#FFD33D3E"))
            .setNegativeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //卸载
                    uninstallingOld = true;
                    // onResume sees this flag when the user comes back from the uninstaller and
                    // offers manual install.
                    ApkInstaller.uninstall(activity, gamePackageName);
                }
            }).setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //覆盖
                    installCancelled = true;
                    // If no copy has finished yet this starts one; otherwise the stored APK is
                    // installed over the existing game.
                    if (!copyFinished) { //未复制完成
                        ApkCopier.getInstance().setListener(activity).startCopy(activity);
                    } else {
                        //覆盖安装
                        onCopyEnd(apkPath);
                    }
                }
            }).build();
        // With cancel and outside taps off, the dialog stays until the user picks one of its two
        // options.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onCopyFail() {
        Logger.log("Installer", "onCopyFail");

        // Clears any pending overwrite so the next onResume judges only by whether the game is
        // installed.
        installCancelled = false;
        if (installerType == 1 || installerType == 2) {
            showDesc("解压失败！请检查是否开启了权限！检查储存空间是否充足！");
        }
        updateInstallButton(INSTALL_STATE_RETRY);
    }

    @Override
    public void onCopyStart(long totalSize) {
        Logger.log("Installer", "onCopyStart totalSize:" + totalSize);
    }

    @Override
    public void onCopyProgress(long copiedSize, long totalSize) {
        // Truncates toward zero: 1,000 of 3,000 bytes gives 33.33, shown as 33%.
        int progress = (int) ((copiedSize * 100.0f) / totalSize);
        String format = String.format(Locale.getDefault(), "正在解压安装包，进度%d%%", progress);
        showDesc(format);
    }

    @Override
    public void onCopyEnd(String apkPath) {
        Logger.log("Installer", "onCopyEnd apkPath:" + apkPath);
        // The empty path from a stopped copy is ignored, so no state changes and no install
        // starts.
        if (!TextUtils.isEmpty(apkPath)) {
            this.apkPath = apkPath;
            copyFinished = true;
            installingNew = true;
            showDesc("正在安装游戏中，请稍后...");
            ApkInstaller.install(activity, apkPath);
        }
    }

    //更新SD卡读写权限状态
    @Override
    public void updateStoragePermissionStatus(boolean isGranted) {
        if (isGranted) {
            storagePermissionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pass, 0, 0, 0);
            storagePermissionStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            storagePermissionStatus.setTextColor(ContextCompat.getColor(this, R.color.color_999999));
            storagePermissionStatus.setText("已开启");
        } else {
            storagePermissionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning, 0, 0, 0);
            storagePermissionStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0);
            storagePermissionStatus.setTextColor(ContextCompat.getColor(this, R.color.color_7195FE));
            storagePermissionStatus.setText("未开启，点击开启权限");
        }
    }

    @Override
    public void updateStorageStatus(boolean isEnough, long appSizeMB, long availableSizeMB) {
        if (isEnough) {
            storageText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pass, 0, 0, 0);
            storageSizeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            storageSizeText.setTextColor(ContextCompat.getColor(this, R.color.color_999999));
        } else {
            storageText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning, 0, 0, 0);
            storageSizeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0);
            storageSizeText.setTextColor(ContextCompat.getColor(this, R.color.color_7195FE));
        }
        // The sizes are passed to EnvChecker.formatSize as megabyte counts, and the text shows the
        // required size and then the space left.
        String format = String.format("%s/当前剩余%s", EnvChecker.formatSize(appSizeMB), EnvChecker.formatSize(availableSizeMB));
        storageSizeText.setText(format);
    }

    @Override
    public void onEnvCheck(boolean permissionEnough, boolean storageEnough) {
        // Either failure shows the recheck button; when both fail, the permission message wins
        // because of the early return.
        if (!permissionEnough || !storageEnough) {
            //显示重新检测
            updateInstallButton(INSTALL_STATE_RECHECK);
        }
        if (!permissionEnough) {
            showDesc("请开启SD卡读写权限，否则无法解压安装游戏~");
            return;
        }
        if (!storageEnough) {
            showDesc("当前存储空间不足，请先清理手机空间~");
            return;
        }
        //判断是否安装应用
        if (InstallChecker.getInstalledInfo(activity, gamePackageName) == null) { //未安装
            ApkCopier.getInstance().setListener(activity).startCopy(activity);
        } else { //已安装 尝试覆盖安装
            showDesc(null);
            showOverwriteDialog();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Asks for the phone-state permission before super.onCreate and before the layout is set.
        checkPermissions();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_installer);

        // Must follow setContentView, since initViews looks up views in that layout.
        initViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any running copy, because the copier is a singleton and would otherwise keep
        // calling this destroyed activity.
        ApkCopier.getInstance().stopCopy();
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log("Installer", "onPause");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            // Forwards every result so that the callbacks given in requestStoragePermission run.
            permissionHelper.handleResult(this, requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log("Installer", "onResume");
        // Runs when the user comes back from the system uninstaller or installer, and the flags
        // show which one it was.
        if (uninstallingOld) {
            Logger.log("Installer", "onResume mUninstallOld");
            //卸载旧版
            uninstallingOld = false;
            //显示提示
            showDesc("环境检测正常，请点击下方按钮进行安装~");
            //显示安装按钮
            updateInstallButton(INSTALL_STATE_MANUAL);
        } else if (installingNew) { //安装游戏
            Logger.log("Installer", "onResume mInstallNew");
            // Offers manual install when the game is still missing or an overwrite was chosen;
            // both flags are cleared after either outcome.
            if (!InstallChecker.isInstalled(activity, gamePackageName) || installCancelled) { //未安装成功
                //显示提示
                showDesc("游戏安装中...您也可以选择手动安装");
                //显示安装按钮
                updateInstallButton(INSTALL_STATE_MANUAL);
            }
            installingNew = false;
            installCancelled = false;
        }
    }

    /**
     * 包广播接收器
     */
    public class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.log("Installer", "PackageReceiver action:" + action);
            // For a URI like package:com.example.game, this yields com.example.game.
            String packageName = intent.getData().getSchemeSpecificPart();
            Logger.log("Installer", "PackageReceiver packageName:" + packageName);
            // Broadcasts about other packages are ignored.
            if (!packageName.equals(gamePackageName)) return;
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) { // 安装
                // Clears the overwrite flag so the next onResume sees the game as installed and
                // keeps the "open game" button.
                installCancelled = false;
                //显示提示
                showDesc("您已成功安装游戏，祝您游戏愉快~");
                //显示安装按钮
                updateInstallButton(INSTALL_STATE_END);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) { // 卸载
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) { // 替换
            }
        }
    }
}
