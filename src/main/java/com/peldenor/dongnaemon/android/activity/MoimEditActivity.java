/*
 * A screen for creating or editing a moim (a gathering record). onCreate reads the launching
 * intent, and loadMoim either fetches an existing record through MoimController or starts a blank
 * Moim, which updateUI then copies into the form. The date and time dialogs, the map picker and
 * the store picker write into the activity's fields (mYear to mMinute, coordinates, store limits)
 * through listeners and onActivityResult. Photos live in the inner GridAdapter's list, where a
 * trailing "append" entry marks the add-a-photo slot, and an uploaded photo replaces the tapped
 * slot with the URL the server returns. On post, validateInputs checks the form and any store
 * limits, then postMoim copies everything into mMoim and sends it through MoimController.write,
 * finishing with RESULT_OK on success.
 */
package com.peldenor.dongnaemon.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.peldenor.android.ui.FixedGridView;
import com.peldenor.android.ui.SquareImageView;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.controller.MoimController;
import com.peldenor.dongnaemon.android.event.MoimDetailCloseEvent;
import com.peldenor.dongnaemon.android.model.Moim;
import com.peldenor.util.ImageUtils;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.eventbus.MyBus;
import com.peldenor.util.volley.JSONMultipartRequest;
import com.peldenor.util.volley.MyVolley;
import com.peldenor.util.volley.ResponseCallback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MoimEditActivity extends Activity {
	private static final String TAG = MoimEditActivity.class.getSimpleName();
	/**
	 * These are request codes for startActivityForResult on CameraActivity, and onActivityResult
	 * handles both the same way; the map and store pickers use the literal codes 500 and 600
	 * instead.
	 */
	private static final int PICK_FROM_CAMERA = 1;
	/**
	 * These ids only select a branch in openDialog's switch, so sharing the value 1 with the
	 * request code PICK_FROM_CAMERA has no effect.
	 */
	static final int DATE_DIALOG_ID = 0;
	static final int TIME_DIALOG_ID = 1;
	private static final int PICK_FROM_ALBUM = 2;
	
	/**
	 * Id of the store chosen in the store picker, 0 until one is picked; a positive value turns on
	 * the store limit checks in validateInputs.
	 */
	private int mStoreId;
	
	/**
	 * Set by loadMoim to true when a positive moim id is loaded. It picks the button labels, shows
	 * the delete button, and decides whether postMoim overwrites the store id.
	 */
	private boolean mIsEdit = false;
	/**
	 * Set to true by adapterUpdate and adapterRemove whenever the photo list changes.
	 */
	public boolean mIsChanged = false;
	/**
	 * Grid slot the user tapped before opening the camera or gallery; uploadImage writes the
	 * returned URL into this slot. -1 means no slot, and GridAdapter.setItem ignores negative
	 * positions.
	 */
	private int mOpenedPosition = -1;
	
	private TextView mAbTitle;
	private FixedGridView mGridView;
	private EditText mEditTitle;
	private EditText mEditBody;
	private EditText mEditLocation;
	private EditText mEditPriceOrig;
	private EditText mEditPriceDiscount;
	private EditText mEditMaxAttendee;
	private Button mBtnPickLocation;
	private Button mBtnPickStore;
	private Button mBtnPickDate;
	private Button mBtnPickTime;
	private Button mBtnPostMoim;
	private Button mBtnDeleteMoim;
	
	private SquareImageView mImgMap;
	
	private GridAdapter mGridAdapter;
	private ProgressDialog mProgressDialog;

	private Moim mMoim;
	
	/**
	 * Taken from the "moim_id" extra; it stays 0 for a new moim and is passed as-is to
	 * MoimController.write.
	 */
	private int mMoimId;
	private double mLatitude;
	private double mLongitude;
	private String mAddress;
	private String mDateString;
	private String mTimeString;
	/**
	 * mMonth is 1-based (January is 1), unlike Calendar.MONTH, so every GregorianCalendar and
	 * DatePickerDialog built from it subtracts 1.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	
	/**
	 * Set when the activity is launched with "is_item" true and a positive "item_id"; postMoim
	 * then attaches mItemId to the moim.
	 */
	private boolean mIsItem = false;
	private int mItemId = 0;
	/**
	 * Store limits from the store picker. The start and end times are compared as strings against
	 * "HH:mm:00" in validateInputs, so they only order correctly in that same zero-padded form.
	 */
	private int mStoreSeat = 0;
	private int mStoreMaxAttend;
	private String mStoreStartAt;
	private String mStoreEndAt;
	
	/**
	 * One listener shared by all buttons, dispatching on view id. The map picker starts with
	 * request code 500 and the store picker with 600, and their results come back through
	 * onActivityResult. The location case reads mMoim, so it relies on loadMoim having set it.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btn_moim_edit_ab_cancel:
				finish();
				break;
			case R.id.moim_edit_btn_date:
				openDialog(DATE_DIALOG_ID);
				break;
			case R.id.moim_edit_btn_time:
				openDialog(TIME_DIALOG_ID);
				break;
			case R.id.moim_edit_btn_location:
				Intent intent = new Intent(getApplicationContext(), MapPickerActivity.class);
				intent.putExtra("latitude", mMoim.getLatitude());
				intent.putExtra("longitude", mMoim.getLongitude());
				startActivityForResult(intent, 500);
				break;
			case R.id.moim_edit_btn_store:
				Intent storeIntent = new Intent(getApplicationContext(), StorePickerActivity.class);
				storeIntent.putExtra("type", "select");
				startActivityForResult(storeIntent, 600);
				break;
			case R.id.moim_edit_btn_post:
				if (validateInputs()) {
					postMoim();
				}
				break;
			case R.id.moim_edit_btn_delete:
				deleteMoim();
				break;
			}
		}
		
	};
	
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            mYear = year;
            // DatePicker months are 0-based: picking March gives monthOfYear 2, stored here as 3.
            mMonth = monthOfYear + 1;
            mDay = dayOfMonth;
            updateDateString();
        }
    };
    
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// hourOfDay is 0 to 23 whatever the dialog's 12-hour display.
			mHour = hourOfDay;
			mMinute = minute;
			updateTimeString();
		}
	};
    
	/**
	 * Binds every view and listener, seeds the date and time fields with now, then chooses edit,
	 * item or create mode from the intent extras. With no usable extras the activity closes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_moim_edit);
		
		mAbTitle = (TextView) findViewById(R.id.moim_edit_ab_title);
		findViewById(R.id.btn_moim_edit_ab_cancel).setOnClickListener(onClickListener);
		findViewById(R.id.btn_moim_edit_ab_help).setOnClickListener(onClickListener);
		
		mGridView = (FixedGridView) findViewById(R.id.moim_edit_photo_grid);
		mGridAdapter = new GridAdapter(this);
		mGridView.setAdapter(mGridAdapter);
		
		mEditTitle = (EditText) findViewById(R.id.moim_edit_title);
		mEditBody = (EditText) findViewById(R.id.moim_edit_body);
		
		mEditLocation = (EditText) findViewById(R.id.moim_edit_address);
		
		mBtnPickLocation = (Button) findViewById(R.id.moim_edit_btn_location);
		mBtnPickStore = (Button) findViewById(R.id.moim_edit_btn_store);
		mBtnPickDate = (Button) findViewById(R.id.moim_edit_btn_date);
		mBtnPickTime = (Button) findViewById(R.id.moim_edit_btn_time);
		
		mBtnPickLocation.setOnClickListener(onClickListener);
		mBtnPickStore.setOnClickListener(onClickListener);
		mBtnPickDate.setOnClickListener(onClickListener);
		mBtnPickTime.setOnClickListener(onClickListener);
		
		mEditPriceOrig = (EditText) findViewById(R.id.moim_edit_price_orig);
		mEditPriceDiscount = (EditText) findViewById(R.id.moim_edit_price_discount);
		
		mEditMaxAttendee = (EditText) findViewById(R.id.moim_edit_max_attendee);
		
		mBtnPostMoim = (Button) findViewById(R.id.moim_edit_btn_post);
		mBtnDeleteMoim = (Button) findViewById(R.id.moim_edit_btn_delete);
		
		mBtnPostMoim.setOnClickListener(onClickListener);
		mBtnDeleteMoim.setOnClickListener(onClickListener);
		
		
        // get the current date
        final Calendar c = Calendar.getInstance();
        // These defaults show on the pickers until updateUI replaces them with a loaded moim's
        // meeting time.
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH) + 1;
        mDay = c.get(Calendar.DAY_OF_MONTH);
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);
        
        updateDateString();
        updateTimeString();
        
		// The form stays hidden behind the loading view until loadMoim calls showLoading(false),
		// which happens at once for create mode and after the network reply for edit mode.
		showLoading(true);
		
		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		
		// "moim_id" takes precedence over the item extras. A "moim_id" of 0 still reaches
		// loadMoim(0) and so opens in create mode.
		if (intent.hasExtra("moim_id")) {
			mMoimId = intent.getIntExtra("moim_id", 0);
			loadMoim(mMoimId);
		} else if (intent.hasExtra("is_item")
				&& intent.getBooleanExtra("is_item", false)
				&& intent.hasExtra("item_id")
				&& intent.getIntExtra("item_id", 0) > 0) {
			// 아이템 추천
			mIsItem = true;
			mItemId = intent.getIntExtra("item_id", 0);
			loadMoim(0);
		} else {
			// neither a moim nor an item was given
			finish();
			return;
		}
	}

	/**
	 * A positive id means edit mode and an asynchronous fetch. On failure or error an empty Moim
	 * is shown so the form still appears, while mIsEdit stays true. An id of 0 or less means
	 * create mode with a blank Moim.
	 */
	private void loadMoim(int moimId) {
		if (moimId > 0) {
			// edit
			mIsEdit = true;
			mAbTitle.setText(R.string.txt_moim_edit);
			
			MoimController.loadItem(moimId , new ResponseCallback() {
				
				@Override
				public void onSuccess(Object data) {
					mMoim = new Moim((JSONObject) data);
					mLatitude = mMoim.getLatitude();
					mLongitude = mMoim.getLongitude();
					
					showLoading(false);
					updateUI();
				}
				
				@Override
				public void onFail(String msg, int code) {
					mMoim = new Moim();
					updateUI();
					showLoading(false);
				}
				
				@Override
				public void onError(VolleyError error) {
					mMoim = new Moim();
					updateUI();
					showLoading(false);
				}
			});
		} else {
			// create
			mIsEdit = false;
			mAbTitle.setText(R.string.txt_moim_create);
			mMoim = new Moim();
			updateUI();
			showLoading(false);
		}
	}

	/**
	 * Rebuilds the whole form from mMoim. addItem drops null or blank image entries, so only
	 * present images take slots, and build then appends the "append" marker while fewer than six
	 * entries exist. For example, two images give [img1, img2, "append"].
	 */
	public void updateUI() {
		mGridAdapter.clear();
		mGridAdapter.addItem(mMoim.getImg1());
		mGridAdapter.addItem(mMoim.getImg2());
		mGridAdapter.addItem(mMoim.getImg3());
		mGridAdapter.addItem(mMoim.getImg4());
		mGridAdapter.addItem(mMoim.getImg5());
		mGridAdapter.build();
		mGridAdapter.notifyDataSetChanged();
		
		mEditTitle.setText(mMoim.getTitle());
		mEditBody.setText(mMoim.getContent());
		mLatitude = mMoim.getLatitude();
		mLongitude = mMoim.getLongitude();
		mEditLocation.setText(mMoim.getAddress());
		
		// 모임 예정일
		Calendar cal = Calendar.getInstance();
		// meetAt is read in the same "yyyy-MM-dd HH:mm:ss" shape that postMoim writes. When it is
		// empty or fails to parse, the date and time fields keep their current values.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			String meetAt = mMoim.getMeetAt();
			if (meetAt != null && !meetAt.isEmpty()) {
				cal.setTime(sdf.parse(mMoim.getMeetAt()));
				mYear = cal.get(Calendar.YEAR);
		        mMonth = cal.get(Calendar.MONTH) + 1;
		        mDay = cal.get(Calendar.DAY_OF_MONTH);
		        mHour = cal.get(Calendar.HOUR_OF_DAY);
		        mMinute = cal.get(Calendar.MINUTE);
		        
		        updateDateString();
		        updateTimeString();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
        
        
		mEditPriceOrig.setText(String.valueOf(mMoim.getPriceOrig()));
		mEditPriceDiscount.setText(String.valueOf(mMoim.getPriceDiscount()));
		
		mEditMaxAttendee.setText(String.valueOf(mMoim.getMaxAttendee()));
		
		// Edit mode relabels the post button and shows delete; create mode hides delete with GONE
		// so it takes no space.
		if (mIsEdit) {
			mBtnPostMoim.setText(R.string.txt_moim_edit);
			mBtnDeleteMoim.setVisibility(View.VISIBLE);
		} else {
			mBtnPostMoim.setText(R.string.txt_moim_create);
			mBtnDeleteMoim.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Swaps the form container and the loading view; exactly one of the two is visible after each
	 * call.
	 */
	private void showLoading(boolean show) {
		if (show) {
			findViewById(R.id.moim_edit_content).setVisibility(View.GONE);
			findViewById(R.id.moim_edit_loading).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.moim_edit_content).setVisibility(View.VISIBLE);
			findViewById(R.id.moim_edit_loading).setVisibility(View.GONE);
		}
	}
	
	/**
	 * A single ProgressDialog is created on first use and reused for every later show and dismiss.
	 */
	private void showProgress(boolean show) {
		
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}
		
		if (show) {
			mProgressDialog.setTitle(getString(R.string.msg_please_wait));
			mProgressDialog.setMessage(getString(R.string.msg_writing_moim));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
		} else {
			mProgressDialog.dismiss();
		}
		
	}
	
	/**
	 * Called only after validateInputs has passed, so the attendee count is known to be a positive
	 * number.
	 */
	private void postMoim() {
		showProgress(true);
		
		String title = mEditTitle.getText().toString().trim();
		String content = mEditBody.getText().toString().trim();
		String address = mEditLocation.getText().toString().trim();
		
		// Building the string through GregorianCalendar gives zero-padded fields: hour 9 and
		// minute 5 become "09:05:00" at the end of the string.
		GregorianCalendar cal = new GregorianCalendar(mYear, mMonth-1, mDay, mHour, mMinute);
		String meetAt = String.format("%04d-%02d-%02d %02d:%02d:00", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
		// An empty price is 0, the value a new moim's form starts with.
		int priceOrig = mEditPriceOrig.length() > 0 ? Integer.valueOf(mEditPriceOrig.getText().toString()) : 0;
		int priceDiscount = mEditPriceDiscount.length() > 0 ? Integer.valueOf(mEditPriceDiscount.getText().toString()) : 0;
		// No empty check is needed here because validateInputs has already rejected an empty or
		// non-positive count.
		int maxAttendee = Integer.valueOf(mEditMaxAttendee.getText().toString());
		
		mMoim.setTitle(title);
		mMoim.setContent(content);
		mMoim.setAddress(address);
		mMoim.setMeetAt(meetAt);
		mMoim.setMaxAttendee(maxAttendee);
		
		mMoim.setPriceOrig(priceOrig);
		mMoim.setPriceDiscount(priceDiscount);
		
		if (mIsItem) {
			mMoim.setItemId(mItemId);
		}
		// 0 when no store was picked; an edited moim keeps its own store unless another is picked.
		if (!mIsEdit || mStoreId > 0) {
			mMoim.setStoreId(mStoreId);
		}
		
		// The image list is rebuilt in grid order and skips the "append" marker, so the moim's
		// images match the grid.
		mMoim.clearImages();
		for (int i=0; i<mGridAdapter.getCount(); i++) {
			if (!((String) mGridAdapter.getItem(i)).equals("append")) {
				mMoim.addImage((String) mGridAdapter.getItem(i));
			}
		}
		
		// On success a result intent with "result" set to true goes back to the caller before
		// finish. On failure or error only the progress dialog closes, so the user can edit and
		// post again.
		MoimController.write(mMoimId, mMoim, new ResponseCallback() {
			
			@Override
			public void onSuccess(Object data) {
				showProgress(false);
				
				Intent intent = new Intent();
				intent.putExtra("result", true);
				setResult(RESULT_OK, intent);
				
				finish();
			}
			
			@Override
			public void onFail(String msg, int code) {
				showProgress(false);
			}
			
			@Override
			public void onError(VolleyError error) {
				showProgress(false);
			}
		});
	}
	
	/**
	 * Runs the checks in order and stops at the first failure, which shows an alert and usually
	 * focuses the field at fault. A count of 1 or less means the grid holds only the "append"
	 * marker, that is, no photo.
	 */
	private boolean validateInputs() {
		if (mGridAdapter.getCount() <= 1) {
			showAlert("모임 사진을 반드시 업로드 하셔야 합니다.");
			return false;
		}
		
		String title = mEditTitle.getText().toString();
		if (title.isEmpty() || title.trim().length() <= 0) {
			showAlert("모임 제목을 입력해주세요.");
			mEditTitle.requestFocus();
			return false;
		}
		
		String body = mEditBody.getText().toString();
		if (body.isEmpty() || body.trim().length() <= 0) {
			showAlert("모임 내용을 입력해주세요.");
			mEditBody.requestFocus();
			return false;
		}
		
		// The 4000-character limit counts the untrimmed body, including leading and trailing
		// spaces.
		if (body.length() > 4000) {
			showAlert("모임 내용은 4000자 까지만 입력 가능 합니다. 현재 " + body.length() + "자 입력 하셨습니다.");
			mEditBody.requestFocus();
			return false;
		}
		
		String location = mEditLocation.getText().toString();
		if (location.isEmpty() || location.trim().length() <= 0) {
			showAlert("모임 장소를 입력해주세요.");
			mEditLocation.requestFocus();
			return false;
		}
		
		// An empty field counts as 0, which the range check refuses.
		int maxAttendee = mEditMaxAttendee.length() > 0 ? Integer.parseInt(mEditMaxAttendee.getText()
				.toString()) : 0;
		// Together with the next check, the attendee count must be 1 to 20.
		if (maxAttendee <= 0) {
			showAlert("모임 인원은 0명 이상이어야 합니다.");
			mEditMaxAttendee.requestFocus();
			return false;
		}
		
		if (maxAttendee > 20) {
			showAlert("모임 인원은 20명을 초과할 수 없습니다.");
			mEditMaxAttendee.requestFocus();
			return false;
		}
		
		// Store limits apply only once a store has been picked, which sets mStoreId above 0.
		if (mStoreId > 0) {
			// 추천업체 있는 경우 - 업체 제한을 체크한다.
			
			if (mStoreSeat < maxAttendee) {
				// 등록된 업체의 좌석에 비해 인원이 많은 경우
				showAlert("현재 추천업체에 할당된 모임 인원을 초과하였습니다. 현재 남은 인원은 " + mStoreSeat + "명 입니다.");
				mEditMaxAttendee.requestFocus();
				return false;
			}
			
			if (maxAttendee > mStoreMaxAttend) {
				// 모임 가능 인원 넘었을 경우
				showAlert("현재 추천업체는 모임 최대 인원을 " + mStoreMaxAttend + "명으로 제한하고 있습니다.");
				mEditMaxAttendee.requestFocus();
				return false;
			}
			
			// 지정 업체의 가능한 모임시간 제한 체크
			Calendar cal = new GregorianCalendar(mYear, mMonth-1, mDay, mHour, mMinute);
			// Zero-padding makes a string comparison match time order. For example, "09:30:00"
			// against a store start of "10:00:00" compares negative and is rejected. Times equal
			// to the start or end pass.
			String meetTime = String.format("%02d:%02d:00", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
			  
			if (meetTime.compareTo(mStoreStartAt) < 0) {
				// Formats the time for the message: "10:30:00" first becomes "10시 30:00" and then
				// "10시 30분".
				String startAt = mStoreStartAt.replaceFirst(":", "시 ");
				startAt = startAt.replaceFirst(":00", "분");
				showAlert("현재 추천업체는 모임을 " + startAt + " 이후에 시작하도록 하고 있습니다.");
				mEditMaxAttendee.requestFocus();
				return false;
			}
			
			if (meetTime.compareTo(mStoreEndAt) > 0) {
				String endAt = mStoreEndAt.replaceFirst(":", "시 ");
				endAt = endAt.replaceFirst(":00", "분");
				showAlert("현재 추천업체는 모임을 " + endAt + " 이전에 시작하도록 하고 있습니다.");
				mEditMaxAttendee.requestFocus();
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Asks for confirmation first; only the OK button goes on to attemptDeleteMoim.
	 */
	private void deleteMoim() {
		AlertDialog alert = new AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
				.setMessage("현재 모임을 삭제 하시겠습니까?")
				.setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				attemptDeleteMoim();
			}
		}).setNegativeButton(getString(R.string.action_cancel), null).create();
		alert.show();
	}
	
	private void attemptDeleteMoim() {
		// On success, the OK button and the cancel listener both post MoimDetailCloseEvent on the
		// bus and then finish, so the screen closes either way.
		MoimController.deleteMoim(mMoim.getId(), mMoim.getUserId(), new ResponseCallback() {
			
			@Override
			public void onSuccess(Object data) {
				AlertDialog alert = new AlertDialog.Builder(MoimEditActivity.this).setTitle(getString(R.string.app_name))
						.setCancelable(false)
						.setMessage("모임을 삭제했습니다.")
						.setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MyBus.post(new MoimDetailCloseEvent());
						finish();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						MyBus.post(new MoimDetailCloseEvent());
						finish();
					}
				}).create();
				alert.show();
			}
			
			@Override
			public void onFail(String msg, int code) {
				// A failure shows an alert and leaves the screen open.
				AlertDialog alert = new AlertDialog.Builder(MoimEditActivity.this).setTitle(getString(R.string.app_name))
						.setMessage("모임을 삭제할 수 없습니다.")
						.setPositiveButton(getString(R.string.action_ok), null).create();
				alert.show();
			}
			
			@Override
			public void onError(VolleyError error) {
			}
		});
	}
	
	/**
	 * The fields are not padded, so month 3 and day 7 appear as "3월 7일".
	 */
	private void updateDateString() {
        mDateString = String.valueOf(mYear) + "년 " + String.valueOf(mMonth) + "월 " + String.valueOf(mDay) + "일";
        mBtnPickDate.setText(mDateString);
    }
	
	private void updateTimeString() {
		// Also unpadded, so 9:05 is shown as "9시 5분".
		mTimeString = String.valueOf(mHour) + "시 " + String.valueOf(mMinute) + "분";
        mBtnPickTime.setText(mTimeString);
    }

	/**
	 * Left-pads a single digit with a zero, so 7 becomes "07" and 12 stays "12".
	 */
	private static String pad(int c) {
        return (c >= 10)? String.valueOf(c) : "0" + String.valueOf(c);
    }
	
	/**
	 * DatePickerDialog takes a 0-based month, hence mMonth-1. The time dialog uses 12-hour display
	 * because is24HourView is false. An unknown id shows nothing.
	 */
	protected void openDialog(int id) {
		Dialog dialog = null;
		switch (id) {
	    case DATE_DIALOG_ID:
	        dialog = new DatePickerDialog(this,
	                mDateSetListener,
	                mYear, mMonth-1, mDay);
	        break;
	        
	    case TIME_DIALOG_ID:
	        dialog = new TimePickerDialog(this,
	                mTimeSetListener,
	                mHour, mMinute, false);
	        break;
		}
		
		if (dialog != null) {
			dialog.show();
		}
	}
	
	private void showAlert(String msg) {
		AlertDialog alert = new AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
				.setMessage(msg)
				.setPositiveButton(getString(R.string.action_ok), null).create();
		alert.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		File file = null;
		// Camera and gallery results are used whenever a "filepath" extra is present, without
		// checking resultCode, and the chosen file is uploaded.
		if (requestCode == PICK_FROM_CAMERA || requestCode == PICK_FROM_ALBUM) {
			if (data != null && data.hasExtra("filepath")) {
				String filepath = data.getStringExtra("filepath");
				file = new File(filepath);
				uploadImage(file);
				return;
			}
		}
		// Location Pick
		else if (requestCode == 500) {
			// The location is applied only when the picker returned a town. The address field then
			// shows the town, not the full address.
			if (resultCode == RESULT_OK) {
				double latitude = data.getDoubleExtra("latitude", 0);
				double longitude = data.getDoubleExtra("longitude", 0);
				String town = data.getStringExtra("town");
				String address = data.getStringExtra("address");
				
				if (town != null) {
					mLatitude = latitude;
					mLongitude = longitude;
					mAddress = town;
					mEditLocation.setText(town);
					
					if (mMoim != null) {
						mMoim.setLatitude(mLatitude);
						mMoim.setLongitude(mLongitude);
					}
				}
			}
			return;
		}
		// Store Pick
		else if (requestCode == 600) {
			// A store pick with a non-null town sets the coordinates, the store limits and the
			// store id, and shows the store's full address.
			if (resultCode == RESULT_OK) {
				double latitude = data.getDoubleExtra("latitude", 0);
				double longitude = data.getDoubleExtra("longitude", 0);
				String town = data.getStringExtra("town");
				String address = data.getStringExtra("address");
				
				int store_id = data.getIntExtra("store_id", 0);
				int store_seat = data.getIntExtra("store_seat", 0);
				int store_max_attend = data.getIntExtra("store_max_attend", 0);
				String start_at = data.getStringExtra("store_time_start_at");
				String end_at = data.getStringExtra("store_time_end_at");
				
				String img1 = data.getStringExtra("img1");
				String img2 = data.getStringExtra("img2");
				String img3 = data.getStringExtra("img3");
				String img4 = data.getStringExtra("img4");
				String img5 = data.getStringExtra("img5");
				String img6 = data.getStringExtra("img6");
				
				if (town != null) {
					mLatitude = latitude;
					mLongitude = longitude;
					mAddress = town;
					mEditLocation.setText(address);
					
					mStoreId = store_id;
					mStoreSeat = store_seat;
					mStoreMaxAttend = store_max_attend;
					mStoreStartAt = start_at;
					mStoreEndAt = end_at;
					
					if (mMoim != null) {
						mMoim.setLatitude(mLatitude);
						mMoim.setLongitude(mLongitude);
						mMoim.setStoreId(mStoreId);
					}
					
					// The grid is replaced by the store's images, with blank ones skipped. Three
					// images give [a, b, c, "append"], while six images leave no "append" slot.
					mGridAdapter.clear();
					if (img1 != null && !img1.isEmpty()) mGridAdapter.addItem(img1);
					if (img2 != null && !img2.isEmpty()) mGridAdapter.addItem(img2);
					if (img3 != null && !img3.isEmpty()) mGridAdapter.addItem(img3);
					if (img4 != null && !img4.isEmpty()) mGridAdapter.addItem(img4);
					if (img5 != null && !img5.isEmpty()) mGridAdapter.addItem(img5);
					if (img6 != null && !img6.isEmpty()) mGridAdapter.addItem(img6);
					mGridAdapter.build();
					mGridAdapter.notifyDataSetChanged();
					
				}
			}
			return;
		}
	}
	
	/**
	 * If the replaced slot was the "append" marker, the list now ends in a URL, so build adds a
	 * new marker while under six entries. For example, [a, "append"] updated at 1 becomes [a, b],
	 * and then [a, b, "append"].
	 */
	protected void adapterUpdate(int position, String string) {
		mGridAdapter.setItem(position, string);
		mGridAdapter.build();
		mGridAdapter.notifyDataSetChanged();
		mIsChanged = true;
	}
	
	/**
	 * After a removal build restores the marker if it is missing. Removing one photo from six full
	 * slots leaves five photos, and "append" is then added back.
	 */
	private void adapterRemove(int position) {
		mGridAdapter.removeItem(position);
		mGridAdapter.build();
		mGridAdapter.notifyDataSetChanged();
		mIsChanged = true;
	}
	
	/**
	 * Queries the MediaStore DATA column for the URI through managedQuery, moves to the first row
	 * and returns that row's file path.
	 */
	public String getRealPathFromURI(Uri contentUri) {

	      String [] proj={MediaStore.Images.Media.DATA};
	      Cursor cursor = managedQuery( contentUri,
	                      proj, // Which columns to return
	                      null,       // WHERE clause; which rows to return (all rows)
	                      null,       // WHERE clause selection arguments (none)
	                      null); // Order-by clause (ascending by name)
	      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	      cursor.moveToFirst();
	      
	      return cursor.getString(column_index);
	  }
	
	/**
	 * Shows a cancelable progress dialog and sends a multipart POST with the file in "image" and
	 * "type" set to "moim". A reply whose "type" is "ok" (in any case) puts its "data" URL into
	 * slot mOpenedPosition. The finally block closes the dialog whether or not the reply parses.
	 */
	public void uploadImage(File file) {
		final ProgressDialog dialog = ProgressDialog.show(this, "", "파일을 업로드 하는 중입니다.", true, true);
		
		RequestQueue queue = MyVolley.getRequestQueue();
		
		                                 //the URL to the service
		JSONMultipartRequest request = new JSONMultipartRequest(Request.Method.POST, "http://203.0.113.21:31000/image/post", new Response.Listener<JSONObject>() {
		    @Override
		    public void onResponse(JSONObject obj) {
		    	try {
		    		if (obj != null && obj.getString("type").equalsIgnoreCase("ok")) {
		    			String url = obj.getString("data");
		    			adapterUpdate(mOpenedPosition, url);
		    		}
		    	} catch (JSONException e) {
		    		e.printStackTrace();
		    	} finally {
		    		dialog.dismiss();
		    	}
		    	
		    }
		}, null /* error listener, or null to ignore errors */);
		
		request.addFile("image", file); //the multipart
		request.addParam("type", "moim");

		queue.add(request);
	}
	
	/**
	 * Holds the image URLs shown in the photo grid. A trailing "append" entry is the add-photo
	 * slot, and the list reaches at most six entries counting that marker, so up to five photos
	 * share the grid with the marker and six photos leave none.
	 */
	private class GridAdapter extends BaseAdapter {
		private final static String TAG = "MoimGridAdapter";
		private Context mContext;
		private List<String> items = new ArrayList<String>();

		public GridAdapter(Context c) {
			mContext = c;
		}

		public void clear() {
			items.clear();
		}
		
		/**
		 * Examples: [] becomes ["append"], [a] becomes [a, "append"], [a, "append"] is left
		 * unchanged, and a list of six entries is never touched.
		 */
		private void build() {
			// 최초 1개, 이후 최대 6개까지
			if (getCount() < 6) {
				if (getCount() > 0) {
					if (!items.get(getCount()-1).equals("append")) {
						items.add("append");
					}
				} else {
					items.add("append");
				}
			}
		}
		
		public void removeItem(int position) {
			items.remove(position);
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns null for a position outside the list.
			return items != null && position < items.size() && position >= 0 ? items
					.get(position) : null;
		}
		
		/**
		 * Negative positions are ignored, so an upload with mOpenedPosition at -1 leaves the list
		 * unchanged.
		 */
		public void setItem(int position, String string) {
			if (position >= 0) {
				items.set(position, string);
			}
		}
		
		/**
		 * Stores the trimmed string and ignores null, empty or all-blank input.
		 */
		public void addItem(String string) {
			if (string != null && string.length() > 0) {
				String s = string.trim();
				if (s.length() > 0) {
					items.add(s);
				}
			}
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses convertView when given one. The "append" slot shows the placeholder drawable, and
		 * every other slot loads the thumbnail URL from ImageUtils.getProfileThumbnail, cropped to
		 * 200 by 150.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final SquareImageView view;
			if (convertView != null) {
				view = (SquareImageView) convertView;
			} else {
				view = new SquareImageView(mContext);
			}
			final String url = items.get(position);
			
			if (url.equals("append")) {
				Picasso.with(parent.getContext()).load(R.drawable.img_placeholder)
				.resize(200, 150)
				.centerCrop()
				.into(view);
			} else {
				String img_thumb = ImageUtils.getProfileThumbnail(url);
				Picasso.with(parent.getContext()).load(img_thumb)
				.resize(200, 150)
				.centerCrop().placeholder(R.drawable.img_placeholder)
				.into(view);
			}
			
			// Darkens the image with a translucent black filter on press and clears it on release
			// or cancel. Returning false lets the click listener still fire.
			view.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						SquareImageView tmp = (SquareImageView) v;
						if (tmp != null) {
							tmp.getDrawable().setColorFilter(0x33000000,
									PorterDuff.Mode.SRC_ATOP);
							tmp.invalidate();
						}
						break;
					}

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						SquareImageView tmp = (SquareImageView) v;
						if (tmp != null) {
							tmp.getDrawable().clearColorFilter();
							tmp.invalidate();
						}
						break;
					}
					}

					return false;
				}
			});
			
			// The menu index means the same in both lists for 0 (camera), 1 (gallery) and the last
			// entry (cancel). Index 2 is delete for a photo slot but cancel for the "append" slot,
			// which is why delete also checks the URL.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String[] items;
					if (url.equals("append")) {
						items = new String[] {
								getString(R.string.action_take_photo),
								getString(R.string.action_choose_photo_in_gallery),
								getString(R.string.action_cancel) };
					} else {
						items = new String[] {
								getString(R.string.action_take_photo),
								getString(R.string.action_choose_photo_in_gallery),
								getString(R.string.action_delete_photo),
								getString(R.string.action_cancel) };
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(MoimEditActivity.this);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								// The tapped slot is recorded before launching so that uploadImage
								// knows which entry to replace.
								mOpenedPosition = position;
								Intent intent = new Intent(MoimEditActivity.this, CameraActivity.class);
								intent.putExtra("type", "camera");
								startActivityForResult(intent, PICK_FROM_CAMERA);
							} else if (which == 1) {
								mOpenedPosition = position;
								Intent intent = new Intent(MoimEditActivity.this, CameraActivity.class);
								intent.putExtra("type", "gallery");
								startActivityForResult(intent, PICK_FROM_ALBUM);
							} else if (which == 2) {
								mOpenedPosition = -1;
								if (!url.equals("append")) {
									// A photo is removed only when the list holds more than one
									// entry; otherwise an alert explains that a first photo is
									// required.
									if (GridAdapter.this.getCount() > 1) {
										adapterRemove(position);
									} else {
										String msg = getString(R.string.error_profile_require_first_photo);
										MDialog.alert(MoimEditActivity.this, msg);
									}
								}
							} else {
								mOpenedPosition = -1;
							}
							dialog.dismiss();
						}
					});
					builder.show();
				}

			});
			
			return view;
		}
	}
	
}
