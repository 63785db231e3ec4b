/*
 * Turns an error JSON object from the server into a message for the user, keyed on its integer
 * gcode. One combination, gcode 88888 with mcode 1, opens the startup screen instead and yields
 * null. Most known codes map to a fixed string resource, a group of codes share one formatted
 * message carrying the code, and any other code falls back to a default message.
 */
package net.ib.mn.utils;

import android.content.Context;
import android.content.Intent;

import com.exodus.myloveidol.R;

import net.ib.mn.activity.StartupActivity;

import org.json.JSONObject;

public class ErrorControl{

    /**
     * Alias of getErrorMessage that returns the same result.
     */
    public static String parseError(Context context, JSONObject json) { return getErrorMessage(context, json); }

    public static String getErrorMessage(Context context, JSONObject json){

        // optInt gives 0 for a missing or non-numeric field, so an object without these keys skips
        // this branch and, as gcode 0, reaches the default case. json itself must not be null.
        if(json.optInt("gcode")==88888 && json.optInt("mcode")==1){

            // gcode 88888, mcode 1이면 시작 화면으로 이동
            Intent intent = new Intent(context, StartupActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);

            // Callers get null here rather than text, so they must check for null before showing
            // the result.
            return null;
        }


        String errorMessage;
        int errCode = json.optInt("gcode");
        // The server's own msg survives only when gcode is 88888 and mcode is not 1; every other
        // branch overwrites it.
        errorMessage = json.optString("msg");
        // A null context yields this fixed English text, since no string resource can be loaded
        // without one.
        if(context == null) {
            return "Unknown error.";
        }

        switch(errCode){

            case 1143:
            case 1144:
            case 1990:
            case 3000:
            case 3010:
            case 3011:
            case 9000:
                // The resource is a format string filled with the code, e.g. gcode 3010 puts
                // String.valueOf(3010), "3010", into the message.
                errorMessage = String.format(context.getString(R.string.error_abnormal),
                        String.valueOf(errCode));
                break;
            case 1001:
                errorMessage = context.getString(R.string.error_1001);
                break;
            case 1002:
                errorMessage = context.getString(R.string.error_1002);
                break;
            case 1010:
                errorMessage = context.getString(R.string.error_1010);
                break;
            case 1011:
                errorMessage = context.getString(R.string.error_1011);
                break;
            case 1012:
                errorMessage = context.getString(R.string.error_1012);
                break;
            case 1013:
                errorMessage = context.getString(R.string.error_1013);
                break;
            case 1030:
                errorMessage = context.getString(R.string.error_1030);
                break;
            case 1031:
                errorMessage = context.getString(R.string.error_1031);
                break;
            case 1145:
                errorMessage = context.getString(R.string.error_1145);
                break;
            case 1200:
                errorMessage = context.getString(R.string.error_1200);
                break;
            case 1201:
                errorMessage = context.getString(R.string.error_1201);
                break;
            case 2090:
                errorMessage = context.getString(R.string.error_2090);
                break;
            case 2091:
                errorMessage = context.getString(R.string.error_2091);
                break;
            // Code 9999 maps to the error_1000_heart_give resource, not to a resource named after
            // 9999.
            case 9999:
                errorMessage = context.getString(R.string.error_1000_heart_give);
                break;
            case 4010:
                errorMessage = context.getString(R.string.error_4010);
                break;
            case 4011:
                errorMessage = context.getString(R.string.error_4011);
                break;
            case 4020:
                errorMessage = context.getString(R.string.error_4020);
                break;
            case 9904:
                errorMessage = context.getString(R.string.error_9904);
                break;
            case 8000:
                errorMessage = context.getString(R.string.error_8000);
                break;
            case 8003:
                errorMessage = context.getString(R.string.error_8003);
                break;
            case 8001:
                errorMessage = context.getString(R.string.error_8001);
                break;
            case 1991:
                errorMessage = context.getString(R.string.error_1991);
                break;
            case 9998:
                errorMessage = context.getString(R.string.error_9998);
                break;
            case 9997:
                errorMessage = context.getString(R.string.error_9997);
                break;
            case 9996:
                errorMessage = context.getString(R.string.error_9996);
                break;
            case 9903:
                errorMessage = context.getString(R.string.error_9903);
                break;
            case 9902:
                errorMessage = context.getString(R.string.error_9902);
                break;
            case 9901:
                errorMessage = context.getString(R.string.error_9901);
                break;
            case 9900:
                errorMessage = context.getString(R.string.error_9900);
                break;
            case 1912:
                errorMessage = context.getString(R.string.error_1912);
                break;
            // Both 2200 and 2201 show the same failed_to_report message.
            case 2200:
            case 2201:
                errorMessage = context.getString(R.string.failed_to_report);
                break;
            case 3333:
                errorMessage = context.getString(R.string.video_ad_cancelled);
                break;
            case 1164:
                errorMessage = context.getString(R.string.error_1164);
                break;
            case 2202:
                errorMessage = context.getString(R.string.failed_to_report_2202);
                break;
            case 2203:
                errorMessage = context.getString(R.string.failed_to_report_2203);
                break;
            // Reached only when mcode is not 1; errorMessage keeps the msg value read from the
            // server.
            case 88888:
                break;

            default:
                // Any unlisted code, including 0 from a missing gcode, gets the generic message.
                errorMessage = context.getString(R.string.error_abnormal_default);

        }


        return errorMessage;
    }

}
