/*
 * Base activity that sends the user to LoginActivity when ApplicationModel holds no user with a
 * positive id. It also turns the framework's permission callback into a map for
 * permissionResultHandler. Subclasses override initLayout, onClick and permissionResultHandler.
 * checkPermissionStatus builds PermissionModel entries with the current grant and rationale state,
 * and requestPermissions asks for permissions whose results come back through that same callback.
 */
package br.com.seldato.lynxly.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.PermissionModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseActivity extends AppCompatActivity
    implements View.OnClickListener {

    private static final String TAG = "BaseActivity";

    protected ViewGroup _containerLayout;
    protected Handler _handler = new Handler(Looper.getMainLooper());
    protected ApplicationModel _appModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Translucent status needs API 19 (KitKat), so older devices skip the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        super.onCreate(savedInstanceState);

        _appModel = ApplicationModel.getInstance();

        // LoginActivity is exempt, since otherwise it would finish itself and start itself again.
        // onCreate still returns normally after finish(), so subclass setup runs anyway.
        if (!(this instanceof LoginActivity)) {
            if (_appModel.getUser() == null ||
                    _appModel.getUser().getId() <= 0){
                finish();
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }

        }



    }

    protected void initLayout(){

    }

    @Override
    public void onClick(View v){

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Each permission is paired with the grant result at the same index. For example, CAMERA
        // granted and RECORD_AUDIO denied gives a map with PERMISSION_GRANTED and
        // PERMISSION_DENIED. A duplicate name keeps its last result.
        Map<String, Integer> data = null;
        int total = permissions.length;

        data = new HashMap<String, Integer>(total);

        for (int i = 0; i < total; i++){
            data.put(permissions[i], grantResults[i]);
        }

        permissionResultHandler(data);

    }

    /**
     * Hook for subclasses; the default ignores the results.
     */
    protected void permissionResultHandler(Map<String, Integer> data){}

    /**
     * Returns null, not an empty list, when no names are passed. Otherwise it returns one entry
     * per name in call order, and a null name yields a null entry.
     */
    protected List<PermissionModel> checkPermissionStatus(String... permissions) {
        List<PermissionModel> permissionModels = null;

        if (permissions != null && permissions.length > 0){
            permissionModels = new ArrayList<PermissionModel>(permissions.length);

            for (String perm : permissions){
                permissionModels.add(checkPermissionStatus(perm));
            }
        }

        return permissionModels;
    }

    /**
     * Returns null for a null name.
     */
    protected PermissionModel checkPermissionStatus(String permission){
        PermissionModel perm = null;



        if (permission != null){

            perm = new PermissionModel(permission);
            perm.granted =
                    ActivityCompat.checkSelfPermission(this, permission) ==
                            PackageManager.PERMISSION_GRANTED;

            // Rationale is queried only for permissions that are not granted, so a granted one
            // always reports false.
            perm.rationale = !perm.granted && ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

        }

        return perm;

    }

    /**
     * Every request uses code 0, and onRequestPermissionsResult never reads the code, so all
     * results reach permissionResultHandler.
     */
    protected void requestPermissions(String... permissions){
        ActivityCompat.requestPermissions(this,
                                          permissions,
                                          0);
    }

    protected void showErrorMessage(String message){
        Application.showToast(message);
    }

}
