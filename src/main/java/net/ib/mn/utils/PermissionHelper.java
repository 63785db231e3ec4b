/*
 * Explains to the user why a set of required and optional permissions is needed, then either
 * reports the outcome or asks the system for them. requestPermissions2 builds one message from a
 * header, the descriptions in order and a closing line. Below Android 6.0 it asks once through an
 * allow/deny dialog, remembered in a preference, and calls the listener; from 6.0 it checks every
 * permission and, if any is missing, shows the message and starts the system request from the
 * activity or fragment.
 */
package net.ib.mn.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.View;

import com.exodus.myloveidol.R;

import java.util.Arrays;

/**
 * 권한 관련 로직 처리
 */
public class PermissionHelper {

    public interface PermissionListener {
        void onGranted();

        void onDenied();
    }


    /**
     * 필수/추가 권한에 대한 안내 문구를 만들고, 권한이 없으면 안내 후 요청한다.
     * 6.0 미만에서는 안내 동의 여부를 설정값으로 저장한다.
     *
     * @param targetObj 진입 엑티비티 또는 프래그먼트
     * @param requiredPermission 필수 권한 배열
     * @param optionalPermission 추가 권한 배열
     * @param descs 권한에 대한 설명 목록 (필수 권한, 추가 권한 순서)
     * @param onPermissionRequestCode 권한 요청 코드
     * @param onPermissionAction 권한 허용/거부 결과 콜백
     */
    public static void requestPermissions2(final Object targetObj,
                                           final String[] requiredPermission,
                                           final String[] optionalPermission,
                                           final String[] descs,
                                           final int onPermissionRequestCode,
                                           final PermissionListener onPermissionAction ) {


        // targetObj must be an Activity or a support Fragment attached to an activity; any other
        // object leaves activity null and the getString calls below fail.
        Activity _activity = null;
        if(targetObj instanceof Activity) {
            _activity = (Activity)targetObj;
        }
        else if(targetObj instanceof Fragment) {
            _activity = ((Fragment) targetObj).getActivity();
        }
        final Activity activity = _activity;


        //스트링 빌더
        final StringBuilder sbStringMassage = new StringBuilder();


        // Null arrays are treated as empty.
        final String[] permissionRequired = requiredPermission != null?requiredPermission: new String[0];
        final String[] permissionOptional = optionalPermission != null?optionalPermission: new String[0];


        //전체 퍼미션을 모음
        final String[] allPermissions =  Arrays.copyOf(permissionRequired, permissionRequired.length + permissionOptional.length );
        System.arraycopy(permissionOptional, 0, allPermissions, permissionRequired.length, permissionOptional.length);


        // 필수 권한, 추가 권한 순서로 설명 문구를 붙인다
        int descIndex = 0;
        // descs must hold at least one entry per permission, in the same order; with 2 required
        // and 1 optional, descs[0] and descs[1] go under the required header and descs[2] under
        // the optional one.
        if (permissionRequired.length > 0) {
            sbStringMassage.append(activity.getString(R.string.permission_required));
            sbStringMassage.append("\n\n");
            for (int i = 0; i < permissionRequired.length; i++) {
                sbStringMassage.append(descs[descIndex]);
                sbStringMassage.append("\n");
                descIndex++;
            }
        }

        if (permissionOptional.length > 0) {
            sbStringMassage.append("\n");
            sbStringMassage.append(activity.getString(R.string.permission_optional));
            sbStringMassage.append("\n\n");
            for (int i = 0; i < permissionOptional.length; i++) {
                sbStringMassage.append(descs[descIndex]);
                sbStringMassage.append("\n");
                descIndex++;
            }
        }

        sbStringMassage.append("\n");
        sbStringMassage.append(activity.getString(R.string.permission_desc));

        // 전체 권한 이름을 이어 붙여 설정값 키로 사용
        String joinedPermissions = "";
        // The key is the names run together with no separator, so the same permissions in another
        // order give a different key and the dialog shows again.
        for (int i = 0; i < allPermissions.length; i++) {
            joinedPermissions = joinedPermissions + allPermissions[i];
        }
        final String _allNameMessage = joinedPermissions;

        int permissionApiVersion = Build.VERSION.SDK_INT;
        // Below API 23 permissions are granted at install, so the dialog only records agreement;
        // it appears only when not agreed before and the language is unset or starts with ko,
        // otherwise onGranted runs at once.
        if (permissionApiVersion < Build.VERSION_CODES.M){

            String pref_language = Util.getLanguage(activity);

            if(!Util.getPreferenceBool(activity, _allNameMessage, false)
                    && (pref_language == null || pref_language.startsWith("ko"))) {
                Util.showTwoButtonDialog(activity, null, sbStringMassage.toString(), R.string.allow, R.string.deny, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.closeDialog();
                        // Only allow stores the flag; after deny the dialog appears again on the
                        // next call.
                        Util.setPreference(activity, _allNameMessage, true);
                        onPermissionAction.onGranted();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.closeDialog();
                        onPermissionAction.onDenied();
                    }
                });
            } else {
                onPermissionAction.onGranted();
            }

        }
        else{

            // Optional permissions count the same as required ones here; once one is missing, &&
            // skips the remaining checks.
            boolean allGranted = true;
            for(int i = 0; i < permissionRequired.length; i++){
                allGranted = allGranted && ActivityCompat.checkSelfPermission(activity, permissionRequired[i]) == PackageManager.PERMISSION_GRANTED;
            }

            for(int i = 0; i < permissionOptional.length; i++){
                allGranted = allGranted && ActivityCompat.checkSelfPermission(activity, permissionOptional[i]) == PackageManager.PERMISSION_GRANTED;
            }

            if (allGranted) {
                onPermissionAction.onGranted();
            } else {
                // Here onPermissionAction is never called: the system's answer arrives through the
                // requester's permission-result callback with onPermissionRequestCode. Every
                // permission is requested, including those already granted.
                Util.showOneButtonDialog(activity, null, sbStringMassage.toString(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (targetObj instanceof Activity) {
                            ActivityCompat.requestPermissions(activity, allPermissions, onPermissionRequestCode);
                        } else if (targetObj instanceof Fragment) {
                            ((Fragment) targetObj).requestPermissions(allPermissions, onPermissionRequestCode);
                        }
                        Util.closeDialog();
                    }
                });
            }
        }


    }

}
