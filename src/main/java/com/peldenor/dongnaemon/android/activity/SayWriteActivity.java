/*
 * Composes a text post with an optional attached photo and sends it off the UI thread. A photo
 * comes back from CameraActivity as a file path, is kept in mFile and shown as a preview; tapping
 * the preview offers to remove it. The post button is enabled only while the trimmed text is
 * non-empty, and the same enabled state decides whether back asks before leaving. Sending shows a
 * progress dialog and calls SayController with or without an item id. On success it broadcasts
 * ReloadSayListEvent, returns RESULT_OK with reloadList and result extras, and closes.
 */
package com.peldenor.dongnaemon.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.peldenor.android.ui.SquareImageView;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.controller.SayController;
import com.peldenor.dongnaemon.android.controller.UserController;
import com.peldenor.dongnaemon.android.event.ReloadSayListEvent;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.eventbus.MyBus;
import com.squareup.picasso.Picasso;

import java.io.File;

public class SayWriteActivity extends Activity {

    private static final String TAG = "SayWriteActivity";

    private EditText mSayBody;
    private ImageButton mSayOpenCamera; //사진열기
    private SquareImageView mAttachedImage;
    private Button mSayPost; //나누기 전송버튼
    /**
     * Null means the post goes without an image; the background task reads this field when it
     * runs.
     */
    private File mFile = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * Set together in onCreate; mItemId is only used when mIsItem is true.
     */
    private boolean mIsItem = false;
    private int mItemId = 0;

    /**
     * These values serve both as positions in the photo source dialog and as request codes for
     * CameraActivity.
     */
    private static final int PICK_FROM_CAMERA = 0;
    private static final int PICK_FROM_ALBUM = 1;
    private static final int CROP_FROM_CAMERA = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_say_write);

        Intent i = getIntent();
        // Item mode needs both is_item true and an item_id above zero; for example, is_item true
        // with item_id 0 falls back to an ordinary post.
        if(i.hasExtra("is_item") && i.getBooleanExtra("is_item",false)) {
            if(i.hasExtra("item_id") && i.getIntExtra("item_id", 0) > 0) {
                mIsItem = true;
                mItemId = i.getIntExtra("item_id", 0);
            }
        }

        mSayOpenCamera = (ImageButton)findViewById(R.id.btn_say_add_image);
        mSayOpenCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] items = { getString(R.string.action_take_photo), getString(R.string.action_choose_photo_in_gallery), getString(R.string.action_cancel)};
                AlertDialog.Builder builder = new AlertDialog.Builder(SayWriteActivity.this);
                builder.setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Index 2 (cancel) matches neither branch and only dismisses the dialog.
                        if (item == PICK_FROM_CAMERA) {
                            Intent i = new Intent(SayWriteActivity.this, CameraActivity.class);
                            // The type extra tells the two requests to CameraActivity apart;
                            // whichever returns a filepath extra is handled in onActivityResult.
                            i.putExtra("type","camera");
                            startActivityForResult(i, PICK_FROM_CAMERA);
                        } else if (item == PICK_FROM_ALBUM) {
                            Intent i = new Intent(SayWriteActivity.this, CameraActivity.class);
                            i.putExtra("type","gallery");
                            startActivityForResult(i, PICK_FROM_ALBUM);
                        }
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        mSayPost = (Button)findViewById(R.id.btn_say_post);
        // Starts disabled because the body is empty; the text watcher below toggles it.
        mSayPost.setEnabled(false);
        mSayPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Trimmed so that whitespace-only text counts as empty, matching the watcher's
                // rule.
                final String body = mSayBody.getText().toString().trim();
                if(body.length() <= 0) {
                    String msg = SayWriteActivity.this.getResources().getString(R.string.error_content_required);
                    MDialog.alert(SayWriteActivity.this, msg);
                    return;

                } else {
                    showProgress(true);

                    // Runs the post off the UI thread. body is final so the anonymous task can
                    // capture it, while mFile and mItemId are read when doInBackground runs.
                    AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected Boolean doInBackground(String... params) {
                            if(mIsItem ) {
                                return SayController.post(body, mFile, mItemId);
                            } else {
                                return SayController.post(body, mFile);
                            }
                        }

                        @Override
                        protected void onProgressUpdate(Integer... progress) {
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            // Hides the keyboard before either outcome is shown.
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if(mSayBody != null) {
                                imm.hideSoftInputFromWindow(mSayBody.getWindowToken(), 0);
                            }

                            showProgress(false);
                            // A post the server did not take keeps the screen and its text.
                            if(!result) {
                                MDialog.alert(SayWriteActivity.this, getString(R.string.error_occured));
                                return;
                            }
                            Intent data = new Intent();
                            data.putExtra("reloadList", true);
                            data.putExtra("result", true);
                            // Broadcasts the reload on the bus for other listeners, in addition to
                            // the result extras the caller receives through setResult.
                            MyBus.post(new ReloadSayListEvent());
                            setResult(RESULT_OK, data);
                            UserController.updateHeart();
                            finish();
                        }
                        @Override
                        protected void onCancelled() {
                            super.onCancelled();
                        }
                    };
                    task.execute();
                }
            }
        });

        mSayBody = (EditText)findViewById(R.id.txt_say_body);
        mSayBody.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same trim rule as the send check: "  " keeps the button disabled, " a " enables
                // it.
                final String body = mSayBody.getText().toString().trim();
                if(body.length() > 0) {
                    mSayPost.setEnabled(true);
                } else {
                    mSayPost.setEnabled(false);
                }
            }
        });

        findViewById(R.id.btn_say_write_ab_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAttachedImage = (SquareImageView)findViewById(R.id.say_write_img_preview);
        mAttachedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] items = new String[2];
                // Choosing item 0 removes the attachment; item 1 only dismisses the dialog.
                items[0] = "삭제";
                items[1] = "취소";
                AlertDialog.Builder builder = new AlertDialog.Builder(SayWriteActivity.this);
                builder.setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            // Clearing mFile makes the next post go without an image; the group
                            // and preview are hidden and the drawable is dropped.
                            mFile = null;
                            SayWriteActivity.this.findViewById(R.id.say_write_image_group).setVisibility(View.GONE);
                            mAttachedImage.setVisibility(View.GONE);
                            mAttachedImage.setImageDrawable(null);
                        }
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Hides the keyboard each time the screen returns; failures are only logged.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(findViewById(R.id.txt_say_body).getWindowToken(), 0);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(findViewById(R.id.txt_say_body).getWindowToken(), 0);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // An enabled post button means there is non-blank text, so leaving asks for confirmation
        // first; an attached photo with no text exits without asking.
        if(mSayPost.isEnabled()) {
            String msg = this.getResources().getString(R.string.msg_confirm_edit_say);
            MDialog.confirm(this, msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming finishes directly instead of going through super.onBackPressed.
                    finish();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int request_code, int result_code, Intent data) {
        super.onActivityResult(request_code, result_code, data);

        // Request and result codes are not checked: any returned intent with a filepath extra
        // becomes the attachment and replaces one already chosen.
        if(data != null) {
            if(data.hasExtra("filepath")) {
                String filepath = data.getStringExtra("filepath");
                mFile = new File(filepath);
                // The preview is resized to 200 by 200 and center-cropped; the full file at mFile
                // is what gets posted.
                Picasso.with(this).load(mFile).resize(200, 200).centerCrop().into(mAttachedImage);
                findViewById(R.id.say_write_image_group).setVisibility(View.VISIBLE);
                mAttachedImage.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showProgress(boolean show) {
        // Created on the first call and reused by later calls.
        if(mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        if(show) {
            mProgressDialog.setTitle("잠시만 기다려주세요.");
            mProgressDialog.setMessage("소문을 등록 하는중...");
            mProgressDialog.setIndeterminate(true);
            // Cancelable, so back can dismiss the dialog while the background post keeps running
            // and still reaches onPostExecute.
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
        } else {
            mProgressDialog.dismiss();
        }
    }
}
