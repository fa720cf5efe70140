/*
 * Shows a Cordova web page, but on Android 6.0 and later it first checks for the phone-state and
 * external-storage write permissions. onCreate either loads launchUrl directly or goes through
 * checkAndRequestPermissions. The permission result then either loads the page or shows a dialog
 * that opens the app's system settings screen. hasDoDenied links that dialog to onResume, so
 * coming back from settings runs the check again. Each loadUrl call stacks two full-screen splash
 * images over the page, one after the other.
 */
package com.elbetro.bamboomousestory;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    /**
     * 请求所需权限集合
     */
    private List<String> mNeedRequestPMSList = new ArrayList<>();
    /**
     * 监测权限
     */
    private static final int REQUEST_PERMISSIONS_CODE = 100;
    private static final int MY_PERMISSIONS_REQUEST = 1;
    /**
     * Set when the dialog sends the user to settings; onResume reads and clears it so the
     * permission check runs again once per trip.
     */
    private boolean hasDoDenied;
    private static boolean hasGetPermission = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //	获取启动 Intent
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // When the launch Intent asks to start in the background, the task is moved back, but page
        // loading below still goes ahead.
        if (null != bundle && bundle.getBoolean("cdvStartInBackground", false))
        {
            moveTaskToBack(true);
        }

        // Runtime permissions exist only from API 23; older versions grant them at install time,
        // so the page loads at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 先处理权限请求，等待权限返回后再加载页面
            checkAndRequestPermissions();
        } else {
            // Set by <content src="index.html" /> in config.xml
            loadUrl(launchUrl);
        }
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        // The overlay is added after super.loadUrl, so it is attached later than the web content
        // and is drawn over it.
        RelativeLayout viewContainer = new RelativeLayout(this);
        viewContainer.setBackgroundColor(Color.WHITE);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageResource(R.mipmap.splash);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        viewContainer.addView(image, lp);
        this.addContentView(viewContainer,
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
        //显示启动图
        appendAnimation(viewContainer,true);
    }

    /**
     * 显示启动图，动画结束后隐藏
     *
     * @param view    启动图容器
     * @param hasNext 结束后是否再显示第二张启动图
     */
    private void appendAnimation(final View view,  final boolean hasNext) {
        try {
            // Alpha stays at 1 to 1, so nothing visibly changes; the animation only acts as a 1500
            // ms timer whose end hides the view.
            AlphaAnimation ani = new AlphaAnimation(1, 1);
            ani.setDuration(1500);
            view.setAnimation(ani);

            ani.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The container is only set to GONE, not removed, so it stays in the view
                    // hierarchy without taking space.
                    view.setVisibility(View.GONE);
                    // The recursive call passes false, so the chain stops after the second image.
                    if (hasNext) {
                        RelativeLayout viewContainer = new RelativeLayout(MainActivity.this);
                        viewContainer.setBackgroundColor(Color.WHITE);
                        ImageView image = new ImageView(MainActivity.this);
                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        image.setImageResource(R.mipmap.splash_sec);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        viewContainer.addView(image, lp);
                        MainActivity.this.addContentView(viewContainer,
                                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                        LayoutParams.MATCH_PARENT));
                        appendAnimation(viewContainer, false);
                    }

                }
            });
        } catch (Exception e) {
            // If setting up the timer fails, the overlay is hidden at once so it does not keep
            // covering the page.
            e.printStackTrace();
            view.setVisibility(View.GONE);
        }
    }

    /**
     * 监测权限
     */
    private void checkAndRequestPermissions() {
        // Cleared first because onResume can call this again, and stale entries would be requested
        // twice.
        mNeedRequestPMSList.clear();
        // Check the required permissions
        int phone = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int writeExternalStorage = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (phone != PackageManager.PERMISSION_GRANTED) {
            mNeedRequestPMSList.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (writeExternalStorage != PackageManager.PERMISSION_GRANTED) {
            mNeedRequestPMSList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // With nothing missing the page loads here; otherwise only the missing permissions are
        // requested, and the answer arrives in onRequestPermissionsResult under
        // REQUEST_PERMISSIONS_CODE.
        if (mNeedRequestPMSList.size() == 0) {
            // Set by <content src="index.html" /> in config.xml
            loadUrl(launchUrl);
        } else {
            //请求权限
            String[] temp = new String[mNeedRequestPMSList.size()];
            mNeedRequestPMSList.toArray(temp);
            ActivityCompat.requestPermissions(this, temp, REQUEST_PERMISSIONS_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            switch (requestCode) {
                case REQUEST_PERMISSIONS_CODE:
                    // Both permissions are checked again instead of reading grantResults, so
                    // granting only one of the two still leads to the dialog.
                    if (hasNecessaryPMSGranted()) {
                        // Set by <content src="index.html" /> in config.xml
                        loadUrl(launchUrl);
                    } else {
                        showPermissionDialog();
                    }
                    break;
                default:
                    // Other codes belong to Cordova plugins, which get their results through Cordova.
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
    }

    // 判断必要的几个权限是否已经授予
    private boolean hasNecessaryPMSGranted() {
        // Both permissions must be granted; if either is missing, the result is false.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 显示自定义提示 Dialog
     */
    private void showPermissionDialog() {
        // The dialog cannot be dismissed by tapping outside it. Cancel calls onBackPressed, and
        // the positive button opens this app's details page in system settings.
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("权限申请")
                .setMessage(R.string.message_permission_detail)
                .setCancelable(false)
                .setNegativeButton("取消", (dialog, which) -> this.onBackPressed())
                .setPositiveButton("去授权", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + getPackageName());
                    intent.setData(uri);
                    startActivity(intent);
                    // Set after the settings screen is started, so the next onResume knows to
                    // check again.
                    hasDoDenied = true;
                }).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasDoDenied) {
                // If the user granted both permissions in settings, this loads the page; otherwise
                // it requests them again. The flag is cleared afterwards so later resumes skip the
                // check.
                checkAndRequestPermissions();
                hasDoDenied = false;
            }
        }
    }

}
