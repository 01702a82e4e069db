/*
 * Reports content after the user confirms. A Volley StringRequest posts the report fields as form
 * parameters, and the reply is parsed by hand and shown as an alert on the given context.
 */
package com.peldenor.dongnaemon.android.controller;

import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.Report;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.volley.MyVolley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportController {
    private static final String TAG = "ReportController";
    /**
     * The signed-in user is read from Auth before the dialog opens, while report's fields are read
     * only when Volley asks for the parameters after confirmation. Cancelling sends nothing.
     */
    public static void report(final Context context, final Report report) {
        final User user = Auth.getUser();
        String msg = context.getResources().getString(R.string.msg_confirm_report);
        MDialog.confirm(context, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                StringRequest reportRequest = new StringRequest(Request.Method.POST, "http://203.0.113.10:31000/report/add", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            if (responseObj != null) {
                                // Success needs type equal to "ok" with exact case. Any other
                                // reply shows the server's msg when present, or a generic error
                                // string otherwise.
                                if (responseObj.has("type") && responseObj.getString("type").equals("ok")) {
                                    String msg = context.getResources().getString(R.string.msg_reported);
                                    MDialog.alert(context, msg);
                                } else {
                                    if (responseObj.has("msg")) {
                                        MDialog.alert(context, responseObj.getString("msg"));
                                    } else {
                                        String msg = context.getResources().getString(R.string.error_occured);
                                        MDialog.alert(context, msg);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A reply that is not valid JSON is only logged, so the user sees no
                            // dialog in that case.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport or HTTP errors show the generic error string, and the error
                        // response body is not read.
                        MDialog.alert(context, context.getResources().getString(R.string.error_occured));
                    }
                }) {
                    // Volley sends this map as the form-encoded body of the POST. Numeric values
                    // become strings by concatenation with "", so a target_id of 17 is sent as
                    // "17".
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("user_id", user.getId()+"");
                        params.put("target", report.getTarget());
                        params.put("target_id", report.getTargetId()+"");
                        params.put("reason", report.getReason());
                        return params;
                    }
                };
                MyVolley.getRequestQueue().add(reportRequest);
            }
        }, null);
    }
}
