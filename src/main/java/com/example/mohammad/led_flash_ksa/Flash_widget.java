/*
 * Toggles the device torch from a home-screen widget, by two routes chosen by API level. On API 23
 * and up, onUpdate points each widget's tap at this provider, and onReceive flips the torch
 * through CameraManager, saving the on/off state in the "beastmodeOn" shared preference. On API 22
 * and below, taps go to the nested receiver, which opens the legacy Camera in torch mode and keeps
 * it and its state in static fields. Both routes swap the widget image to match the new state.
 * onUpdate and onDeleted reset that state.
 */
package com.example.mohammad.led_flash_ksa;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

/**
 * Implementation of App Widget functionality.
 */
public class Flash_widget extends AppWidgetProvider {
    /**
     * Used both as the action of the tap intent built in onUpdate and as the action matched in
     * onReceive, so the two must stay equal.
     */
    private static final String ACTION_WIDGET_RECEIVER = "ActionRecieverWidget";
    private String mCameraId;
    private CameraManager objCameraManager;
    /**
     * Only mirrors the stored preference during one onReceive call; a new provider instance is
     * made for each broadcast, so instance fields do not carry over between taps.
     */
    public boolean beastmodeOn;
   /**
    * Static so the provider and the nested receiver share it; it tracks only the legacy camera
    * torch and lasts only as long as the process.
    */
   private static boolean isLightOn=false;
    /**
     * Held open while the legacy torch is lit and released when it is turned off or the widget is
     * deleted.
     */
    private static Camera camera;
    private RemoteViews views;

    /**
     * Sets the text of the flash view to the widget text resource and pushes it to one widget.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        CharSequence widgetText = context.getString(R.string.appwidget_text);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.flash_widget);
        views.setTextViewText(R.id.flash, widgetText);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
               // LOLLIPOP_MR1 is API 22, so this branch runs on API 23 and up, where setTorchMode
               // exists; older devices take the legacy camera branch below.
               if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
            int N = appWidgetIds.length;
                   views = new RemoteViews(context.getPackageName(), R.layout.flash_widget);
                   for (int i = 0; i < N; i++) {
                       int appWidgetId = appWidgetIds[i];
                       // Request code 0 and flags 0 with an identical intent give every widget the
                       // same PendingIntent, which is fine because the handler does not care which
                       // widget was tapped.
                       Intent intent = new Intent(context, Flash_widget.class);
                       intent.setAction(ACTION_WIDGET_RECEIVER);
                       PendingIntent pendingIntent = PendingIntent.getBroadcast(
                               context, 0, intent, 0);
                       views.setOnClickPendingIntent(R.id.flash, pendingIntent);
                       // Each update clears a stored "on" flag, so the next tap after an update
                       // always takes the turn-on branch in onReceive.
                       SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(context);
                       boolean storedOn=sprefs.getBoolean("beastmodeOn",false);
                       if (storedOn==true){
                           Editor editor = sprefs.edit();
                           editor.putBoolean("beastmodeOn",false);
                           editor.commit();
                       }

                       // Instruct the widget manager to update the widget
                       appWidgetManager.updateAppWidget(appWidgetId, views);
                   }

               }

               else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1){

                   // Older devices send taps to the nested receiver, with all widget ids attached
                   // as an extra.
                   Intent intent = new Intent(context, FlashlightWidgetReceiver.class);
                   intent.setAction("COM_FLASHLIGHT");
                   intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetIds);
                   PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0,intent,0);

                   RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.flash_widget);
                   views.setOnClickPendingIntent(R.id.flash, pendingIntent);
                   // One call applies the same views to every widget id at once.
                   appWidgetManager.updateAppWidget(appWidgetIds, views);
               }
           }
        catch (Exception ex){}
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the tap action is handled here; every other broadcast goes straight to
        // super.onReceive below.
        if (intent.getAction().equals(ACTION_WIDGET_RECEIVER)) {
            objCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {

               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                   // The first id in the camera list is used as the torch camera.
                   mCameraId = objCameraManager.getCameraIdList()[0];
               }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            // The preference, not any field, is the real torch state, because this instance does
            // not outlive the broadcast.
            SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean storedOn=sprefs.getBoolean("beastmodeOn",false);
            Editor editor = sprefs.edit();
            if (storedOn==true){
                beastmodeOn=true;
            }
            else {
                beastmodeOn=false;
            }

            // Example: if the stored value is true, the image becomes "off", the torch goes off
            // and false is saved. The next tap reads false, shows "on", lights the torch and saves
            // true.
            if (beastmodeOn) {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.flash_widget);
                views.setImageViewResource(R.id.flash, R.mipmap.off);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName componentName = new ComponentName(context, Flash_widget.class);
                // A partial update changes only the image and keeps the click PendingIntent set in
                // onUpdate; a full update with these bare views would replace the layout state,
                // dropping the click handler.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), views);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                        // Below API 23 only the image and the stored flag change, since
                        // setTorchMode is unavailable.
                        objCameraManager.setTorchMode(mCameraId, false);
                    } catch (CameraAccessException e) {
                e.printStackTrace();
            }
                }
                editor.putBoolean("beastmodeOn", false);
                // commit writes synchronously, so the next tap's broadcast reads the new value.
                editor.commit();

           }
            else {
                    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.flash_widget);
                    views.setImageViewResource(R.id.flash, R.mipmap.on);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName componentName = new ComponentName(context, Flash_widget.class);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), views);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                            objCameraManager.setTorchMode(mCameraId, true);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
            }
                editor.putBoolean("beastmodeOn", true);
                        editor.commit();
                    }
                }


        // Lets the base provider dispatch the standard widget broadcasts, such as update and
        // delete, to onUpdate and onDeleted.
        super.onReceive(context, intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds){
        try{
            // Above API 22 only the stored flag is cleared; the legacy camera is released only when
            // it is lit.
            if (Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1) {
                SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(context);
                boolean storedOn = sprefs.getBoolean("beastmodeOn", false);
                if (storedOn == true) {
                    Editor editor = sprefs.edit();
                    editor.putBoolean("beastmodeOn", false);
                    editor.commit();
                }
                super.onDeleted(context, appWidgetIds);
            }

            else if (isLightOn) {
                // isLightOn is cleared only together with releasing a non-null camera.
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                    isLightOn = false;
                }

                super.onDeleted(context, appWidgetIds);
            }

        }
        catch (Exception e){
            // Any failure during deletion only shows a short toast.
            Toast.makeText(context,"Problem in Loading...",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles taps on API 22 and below, sharing the static camera and isLightOn fields with the
     * outer class.
     */
    public static class FlashlightWidgetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(checkPermission(context))
            {
                Log.v("Receiver", "On Receive");

                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.flash_widget);
                // The image is chosen before the toggle, so it shows the state after it: a lit
                // torch gets the "off" image.
                if(isLightOn){

                    remoteViews.setImageViewResource(R.id.flash, R.mipmap.off);

                }else{
                    remoteViews.setImageViewResource(R.id.flash, R.mipmap.on);

                }

                AppWidgetManager appWidgetManager =  AppWidgetManager.getInstance(context);

                ComponentName thisWidget = new ComponentName(context, Flash_widget.class);
                // A partial update keeps the click PendingIntent that onUpdate set.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);


                if(isLightOn){
                    if (camera != null) {
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                        isLightOn = false;
                    }
                }else{
                    // Camera.open() opens the first back-facing camera and returns null when there
                    // is none.
                    camera = Camera.open();
                    if(camera == null)
                    {
                        Toast.makeText(context, "No camera", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Camera.Parameters param = camera.getParameters();
                        // The torch is lit by starting preview with the flash in torch mode.
                        // isLightOn becomes true only after both calls succeed.
                        param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        try {
                            camera.setParameters(param);
                            camera.startPreview();

                            isLightOn = true;
                        } catch (Exception e) {
                            // On failure the camera is released and cleared, so it is not left
                            // open and isLightOn stays false.
                            Toast.makeText(context, R.string.no_flash, Toast.LENGTH_SHORT).show();
                            camera.release();
                            camera = null;
                        }
                    }
                }

            }
            else
            {
                // Without camera permission, Main2Activity is opened instead.
                // FLAG_ACTIVITY_NEW_TASK is required because a receiver context is not an
                // activity.
                Intent i = new Intent(context, Main2Activity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }

        /**
         * Returns true only when the CAMERA permission is granted.
         */
        private boolean checkPermission(Context context) {
            int cam = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
            return ((cam == PackageManager.PERMISSION_GRANTED));
        }
    }



}
