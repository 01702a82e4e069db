/*
 * Runs a five-page sign-up wizard in a ViewPager. Page 0 offers to go on without Facebook, page 1
 * takes e-mail and password, page 2 takes nickname, birth date and sex, page 3 takes a town picked
 * in MapPickerActivity, and page 4 confirms success. The Next button checks the current page with
 * testPage before moving on; page 1 moves on only after the server's e-mail check answers, and
 * page 3 sends everything through attemptJoin. Facebook values from the intent fill empty fields
 * as pages show and go along with the join request. The start button on page 4 logs in with the
 * stored credentials and closes the activity.
 */
package com.peldenor.dongnaemon.android.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.volley.VolleyError;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.peldenor.android.ui.MDatePickerDialog;
import com.peldenor.android.ui.MViewPager;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.controller.AuthController;
import com.peldenor.dongnaemon.android.event.FirstLoginEvent;
import com.peldenor.util.StringUtil;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.eventbus.MyBus;
import com.peldenor.util.volley.ResponseCallback;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class JoinActivity extends Activity {

	private static final String TAG = "JoinActivity";

	/**
	 * Pager holding all five pages; goPage, nextPage, prevPage and canGoBack all read or move its
	 * current item.
	 */
	private MViewPager mPager;

	private EditText mTxtEmail;
	private EditText mTxtPassword;
	private EditText mTxtPasswordConfirm;

	private EditText mTxtNickname;
	private EditText mTxtDob;
	private RadioGroup mRadioSex;
	private RadioButton mRadioSexMale;
	private RadioButton mRadioSexFemale;

	private EditText mTxtTown;

	private ImageButton mBtnClose;
	private Button mBtnNext;

	private Button mBtnWithoutFacebook;

	private Fragment mMap;

	/**
	 * Set only from a MapPickerActivity result in onActivityResult; they stay 0.0 and mAddress
	 * stays null until a town comes back.
	 */
	private double mLatitude;
	private double mLongitude;
	private String mAddress;

	/**
	 * Copied by testPage(1) once page 1 passes, then read by UserLoginTask to log in after the
	 * join succeeds.
	 */
	String mEmail, mPassword;

	/**
	 * Filled from the intent's "WITH_FACEBOOK" extras, used to prefill pages 1 and 2 and sent with
	 * the join when mFacebookID is non-empty.
	 */
	private String mFacebookID;
	private String mFacebookName;
	private String mFacebookEmail;
	private String mFacebookFirstName;
	private String mFacebookLastName;
	private String mFacebookGender;
	private String mFacebookBirthday;
	private String mFacebookToken;

	/**
	 * Shared guard set before a join or login request and cleared in every callback, so a second
	 * tap while one is running does nothing.
	 */
	private boolean isProcessing;

	/**
	 * Builds the pager and buttons, then handles the two Facebook entry modes from the launching
	 * intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join);

		FacebookSdk.sdkInitialize(getApplicationContext());

		JoinPagerAdapter joinPagerAdapter = new JoinPagerAdapter(this);

		mPager = (MViewPager) findViewById(R.id.join_viewpager);
		mPager.setSwipeable(false);
		// A limit of 5 keeps all five pages instantiated, so the view fields assigned in
		// instantiateItem stay set while other pages are shown.
		mPager.setOffscreenPageLimit(5);
		mPager.setAdapter(joinPagerAdapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			// Runs on every page change; it sets the Next button's visibility and copies Facebook
			// values into the fields of the page just shown.
			@Override
			public void onPageSelected(int index) {
				Log.e(TAG, "index : " + index);
				// Page 0 has its own button and page 4 its own start button, so Next is hidden
				// there.
				if (index == 0 || index == 4) {
					mBtnNext.setVisibility(View.GONE);
				} else {
					mBtnNext.setVisibility(View.VISIBLE);
				}

				// Facebook values fill only empty fields, so an edit stays when its page shows again.
				if (index == 1) {
					if (mFacebookEmail != null && !mFacebookEmail.isEmpty()) {
						if (mTxtEmail != null && mTxtEmail.length() == 0) {
							Log.v("facebook_email", mFacebookEmail);
							mTxtEmail.setText(mFacebookEmail);
						}
					}
				} else if (index == 2) {
					if (mFacebookName != null) {
						if (mTxtNickname != null && mTxtNickname.length() == 0) {
							Log.v("mFacebookName", mFacebookName);
							mTxtNickname.setText(mFacebookName.replaceAll("\\p{Space}", ""));
						}
					}

					// The substrings read month, day and year from fixed positions, ignoring
					// characters 2 and 5; "07/15/1990" becomes "1990-07-15", the same yyyy-MM-dd
					// form showDatePicker writes and parses.
					if (mFacebookBirthday != null && !mFacebookBirthday.isEmpty() && mTxtDob.length() == 0) {
						String month = mFacebookBirthday.substring(0, 2);
						String day = mFacebookBirthday.substring(3, 5);
						String year = mFacebookBirthday.substring(6, 10);
						mTxtDob.setText(year + "-" + month + "-" + day);
					}

					// Any gender other than "male", compared without case, checks the female
					// button; this runs only when no button is checked yet.
					if (mFacebookGender != null && !mFacebookGender.isEmpty() && mRadioSex.getCheckedRadioButtonId() == -1) {
						if (mFacebookGender.equalsIgnoreCase("male")) {
							mRadioSexMale.setChecked(true);
							mRadioSexFemale.setChecked(false);
						} else {
							mRadioSexMale.setChecked(false);
							mRadioSexFemale.setChecked(true);
						}
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// On pages 1 to 3 this steps back one page; on pages 0 and 4 it closes the activity.
		mBtnClose = (ImageButton) findViewById(R.id.join_btn_back);
		mBtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (canGoBack()) {
					prevPage();
				} else {
					finish();
				}
			}
		});

		mBtnNext = (Button) findViewById(R.id.join_btn_next);
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mPager.getCurrentItem() == 1) {
					// page 1 moves on by itself once the e-mail check succeeds
					testPage(1);
				} else {
					// Pages 2 and 3 advance only when their checks pass; page 0 never gets here
					// because Next is hidden there.
					if (testPage(mPager.getCurrentItem())) {
						// From page 2 this moves to page 3; from page 3 the data is submitted and
						// successPage shows page 4 on success.
						if (mPager.getCurrentItem() < 3) {
							nextPage();
						} else {
							attemptJoin();
						}
					}
				}
			}
		});
		mBtnNext.setVisibility(View.GONE);

		Intent intent = getIntent();
		if (intent != null) {
			// "START_FACEBOOK" takes precedence when both extras are present; it only warns when
			// no Facebook profile is signed in and stays on page 0.
			if (intent.hasExtra("START_FACEBOOK")) {
				boolean startFacebook = intent.getBooleanExtra("START_FACEBOOK", false);
				if (startFacebook) {
					attemptFacebook();
				}
			} else if (intent.hasExtra("WITH_FACEBOOK")) {
				// Assumes a Facebook profile is already signed in, since getCurrentProfile's
				// result is dereferenced directly.
				mFacebookID = Profile.getCurrentProfile().getId();

				mFacebookName = intent.getStringExtra("facebook_name");
				mFacebookFirstName = intent.getStringExtra("facebook_first_name");
				mFacebookLastName = intent.getStringExtra("facebook_last_name");
				mFacebookEmail = intent.getStringExtra("facebook_email");
				mFacebookGender = intent.getStringExtra("facebook_gender");
				mFacebookBirthday = intent.getStringExtra("facebook_birthday");
				mFacebookToken = intent.getStringExtra("facebook_token");

				Handler delayHandler = new Handler();
				Runnable r = new Runnable() {
					@Override
					public void run() {
						goPage(1);
					}
				};
				// The jump to page 1 is posted 500 ms later rather than made inside onCreate;
				// selecting page 1 then triggers the e-mail prefill.
				delayHandler.postDelayed(r, 500);

			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Back on pages 1 to 3 steps back and consumes the key; on page 4 every key is swallowed so
	 * the success page can't be left that way; elsewhere default handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
			prevPage();
		} else {
			if (mPager.getCurrentItem() != 4) {
				result = super.onKeyDown(keyCode, event);
			}
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			// 500 is the request code used by startActivityWithAnimation for MapPickerActivity.
			if (requestCode == 500) {
				double latitude = data.getDoubleExtra("latitude", 0.0);
				double longitude = data.getDoubleExtra("longitude", 0.0);
				String town = data.getStringExtra("town");
				String address = data.getStringExtra("address");

				// A result without a town leaves the earlier town and coordinates untouched.
				if (town != null) {
					mTxtTown.setText(town);
					mLatitude = latitude;
					mLongitude = longitude;
					mAddress = address;
				}
			}
		}

	}

	/**
	 * Builds each of the five fixed pages on demand and stores their widgets in the activity's
	 * fields for validation and submission.
	 */
	private class JoinPagerAdapter extends PagerAdapter {

		private LayoutInflater mInflater;

		public JoinPagerAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return 5;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each position inflates its own layout; any position outside 0 to 4 would leave v
			// null before addView.
			View v = null;
			if (position == 0) {
				v = mInflater.inflate(R.layout.join_page_0, null);

				mBtnWithoutFacebook = (Button) v.findViewById(R.id.join_btn_without_facebook);
				mBtnWithoutFacebook.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						goPage(1);
					}
				});
			}

			if (position == 1) {
				v = mInflater.inflate(R.layout.join_page_1, null);

				mTxtEmail = (EditText) v.findViewById(R.id.join_txt_email);
				mTxtPassword = (EditText) v.findViewById(R.id.join_txt_password);
				mTxtPasswordConfirm = (EditText) v.findViewById(R.id.join_txt_password_confirm);

				// Failures while hiding the keyboard are printed and ignored so the page is still
				// added.
				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(findViewById(R.id.join_txt_email).getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (position == 2) {
				v = mInflater.inflate(R.layout.join_page_2, null);
				mTxtNickname = (EditText) v.findViewById(R.id.join_txt_nickname);
				mTxtDob = (EditText) v.findViewById(R.id.join_txt_dob);
				mRadioSex = (RadioGroup) v.findViewById(R.id.join_radio_sex);
				mRadioSexMale = (RadioButton) v.findViewById(R.id.join_radio_sex_male);
				mRadioSexFemale = (RadioButton) v.findViewById(R.id.join_radio_sex_female);

				// Opening the picker on both focus and click lets the first tap, which only gives
				// focus, show it too.
				mTxtDob.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						if (hasFocus) {
							showDatePicker();
						}
					}
				});

				mTxtDob.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showDatePicker();
					}
				});

				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(findViewById(R.id.join_txt_nickname).getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (position == 3) {
				v = mInflater.inflate(R.layout.join_page_3, null);

				mTxtTown = (EditText) v.findViewById(R.id.join_txt_town);

				// Opens the map picker for result; onActivityResult copies the chosen town into
				// mTxtTown.
				Button btnOpenMap = (Button) v.findViewById(R.id.join_btn_find_town);
				btnOpenMap.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(getApplicationContext(), MapPickerActivity.class);
						startActivityWithAnimation(intent);

					}
				});

				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(findViewById(R.id.join_txt_town).getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (position == 4) {
				v = mInflater.inflate(R.layout.join_page_4, null);

				Button btnStart = (Button) v.findViewById(R.id.join_btn_start);
				btnStart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Reached only after a successful join, so UserLoginTask can use mEmail
						// and mPassword saved by testPage(1).
						if (!isProcessing) {
							isProcessing = true;
							UserLoginTask task = new UserLoginTask();
							task.execute();
						}
					}
				});

				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(findViewById(R.id.join_txt_town).getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The returned View is the page key itself, which isViewFromObject compares by
			// identity.
			container.addView(v);

			return v;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * Returning null saves no pager state across recreation.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}
	}

	public void goPage(int index) {
		mPager.setCurrentItem(index);
	}

	/**
	 * With five pages, count - 1 is 4, so from page 2 this goes to 3 and from page 3 it stays put.
	 */
	public void nextPage() {
		final int item = mPager.getCurrentItem();
		JoinPagerAdapter adapter = (JoinPagerAdapter) mPager.getAdapter();
		final int count = adapter.getCount();

		// the last page is only reached through successPage()
		if (item + 1 < count - 1) {
			goPage(item + 1);
		}
	}

	public void prevPage() {
		final int item = mPager.getCurrentItem();
		if (item > 0) {
			goPage(item - 1);
		}
	}

	/**
	 * Hides both navigation buttons before showing page 4, leaving the start button as the only
	 * way on.
	 */
	public void successPage() {
		mBtnClose.setVisibility(View.GONE);
		mBtnNext.setVisibility(View.GONE);
		goPage(4);
	}

	private boolean canGoBack() {
		final int item = mPager.getCurrentItem();

		// True only for pages 1, 2 and 3.
		return !(item == 4 || item <= 0);
	}

	/**
	 * Collects every page's input into a Bundle and sends it with AuthController.join; the pages
	 * must have been instantiated, since their fields are read directly.
	 */
	public void attemptJoin() {
		if (isProcessing) {
			return;
		}

		isProcessing = true;

		// Stays "male" when neither button is checked, though testPage(2) already requires one of
		// them.
		String sex = "male";
		if (mRadioSexMale.isChecked()) {
			sex = "male";
		} else if (mRadioSexFemale.isChecked()) {
			sex = "female";
		}

		Bundle b = new Bundle();
		b.putString("email", mTxtEmail.getText().toString());
		b.putString("password", mTxtPassword.getText().toString());
		b.putString("password_confirm", mTxtPasswordConfirm.getText().toString());
		b.putString("nickname", mTxtNickname.getText().toString());
		b.putString("dob", mTxtDob.getText().toString());
		b.putString("sex", sex);
		b.putString("town", mTxtTown.getText().toString());
		b.putString("address", mAddress);
		b.putDouble("latitude", mLatitude);
		b.putDouble("longitude", mLongitude);
		b.putString("locale", StringUtil.getLocale(this).toString());

		// Facebook keys are added only for a Facebook sign-up; the Facebook birthday and first and
		// last names are never sent.
		if (mFacebookID != null && !mFacebookID.isEmpty()) {
			b.putString("facebook_id", mFacebookID);
			b.putString("facebook_token", mFacebookToken);
			b.putString("facebook_name", mFacebookName);
			b.putString("facebook_email", mFacebookEmail);
			b.putString("facebook_gender", mFacebookGender);
		}

		AuthController.join(b, new ResponseCallback() {
			@Override
			public void onSuccess(Object data) {
				isProcessing = false;
				successPage();
			}

			@Override
			public void onFail(String msg, int code) {
				isProcessing = false;

				// a message of the form "page,text" points to the page to go back to
				if (msg.indexOf(",") >= 0) {
					// "2,Nickname taken" yields page 2 and the text "Nickname taken"; the alert's
					// button then jumps to page 2. With "1,a,b" only "a" is shown.
					String[] array = msg.split(",");
					// Integer.parseInt throws if the part before the first comma is not a number.
					final int page = Integer.parseInt(array[0]);
					final String newmsg = array[1];

					MDialog.alert(JoinActivity.this, newmsg,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									goPage(page);
								}
							}
					);
				} else {
					MDialog.alert(JoinActivity.this, msg);
				}
			}

			// Network errors only clear the guard and show nothing.
			@Override
			public void onError(VolleyError error) {
				isProcessing = false;
			}
		});
	}

	private void attemptFacebook() {
		// 페이스북 로그인은 LoginActivity 에서 한다. 여기서는 로그인되어 있지 않음을 알린다.
		if (Profile.getCurrentProfile() == null) {
			MDialog.alert(this, getString(R.string.msg_facebook_not_signed_in));
		}
	}

	/**
	 * Despite the name, this starts the activity for a result with request code 500.
	 */
	public void startActivityWithAnimation(Intent intent) {
		startActivityForResult(intent, 500);
	}

	/**
	 * Validates one page, shows the first error on its field and returns false; pages other than 1
	 * to 3 always pass.
	 */
	private boolean testPage(int no) {
		if (no == 1) {
			// Reset errors.
			mTxtEmail.setError(null);
			mTxtPassword.setError(null);
			mTxtPasswordConfirm.setError(null);

			// Checks run in order: empty, contains a space, not an e-mail address, then a length
			// outside 6 to 60.
			String email = mTxtEmail.getText().toString();

			// Check for a valid email address.
			if (TextUtils.isEmpty(email)) {
				mTxtEmail.setError(getString(R.string.error_field_required));
				mTxtEmail.requestFocus();
				return false;
			}
			if (StringUtil.hasSpace(email)) {
				mTxtEmail.setError(getString(R.string.error_invalid_email) + getString(R.string.error_invalid_email_contains_space));
				mTxtEmail.requestFocus();
				return false;
			}
			if (!StringUtil.isEmailAddress(email)) {
				mTxtEmail.setError(getString(R.string.error_invalid_email));
				mTxtEmail.requestFocus();
				return false;
			}
			if (email.length() < 6 || email.length() > 60) {
				mTxtEmail.setError(getString(R.string.error_invalid_email) + getString(R.string.error_invalid_email_length));
				mTxtEmail.requestFocus();
				return false;
			}

			String password = mTxtPassword.getText().toString();
			String password_confirm = mTxtPasswordConfirm.getText().toString();

			// Check for a valid password.
			if (TextUtils.isEmpty(password)) {
				mTxtPassword.setError(getString(R.string.error_field_required));
				mTxtPassword.requestFocus();
				return false;
			}
			if (StringUtil.hasSpace(password)) {
				mTxtPassword.setError(getString(R.string.error_invalid_password) + getString(R.string.error_invalid_password_contains_space));
				mTxtPassword.requestFocus();
				return false;
			}
			// A password must be at least 4 characters; no upper limit is checked.
			if (password.length() < 4) {
				mTxtPassword.setError(getString(R.string.error_invalid_password) + getString(R.string.error_invalid_password_too_short));
				mTxtPassword.requestFocus();
				return false;
			}

			// Check for a valid password_confirm.
			if (TextUtils.isEmpty(password_confirm)) {
				mTxtPasswordConfirm.setError(getString(R.string.error_field_required));
				mTxtPasswordConfirm.requestFocus();
				return false;
			}
			if (StringUtil.hasSpace(password_confirm)) {
				mTxtPasswordConfirm.setError(getString(R.string.error_invalid_password) + getString(R.string.error_invalid_password_contains_space));
				mTxtPasswordConfirm.requestFocus();
				return false;
			}
			if (password_confirm.length() < 4) {
				mTxtPasswordConfirm.setError(getString(R.string.error_invalid_password) + getString(R.string.error_invalid_password_too_short));
				mTxtPasswordConfirm.requestFocus();
				return false;
			}
			// compareTo returns 0 only for identical strings, so the check is exact and
			// case-sensitive.
			if (password_confirm.compareTo(password) != 0) {
				mTxtPasswordConfirm.setError(getString(R.string.error_notmatched_password));
				mTxtPasswordConfirm.requestFocus();
				return false;
			}

			// Stored before the server check so the login task later uses exactly these values.
			mEmail = email;
			mPassword = password;

			// true returns before this request answers; onSuccess advances the page, which is why
			// the Next handler ignores the result for page 1.
			AuthController.checkEmail(email, new ResponseCallback() {
				@Override
				public void onSuccess(Object data) {
					JSONObject joData = (JSONObject) data;
					// A reply without "canUse" counts as 0, so the address is treated as already
					// taken.
					int canUse = joData.optInt("canUse", 0);

					if (canUse == 0) {
						mTxtEmail.setError(getString(R.string.error_exists_email));
						mTxtEmail.requestFocus();
					} else if (mPager.getCurrentItem() == 1) {
						// A second check's answer, after a double tap, finds page 2 already shown.
						nextPage();
					}
				}

				@Override
				public void onFail(String msg, int code) {
					MDialog.alert(JoinActivity.this, msg);
				}

				// Network errors are dropped; the user stays on page 1 and can tap Next again.
				@Override
				public void onError(VolleyError error) {
				}
			});
		} else if (no == 2) {
			// Reset errors.
			mTxtNickname.setError(null);
			mTxtDob.setError(null);
			mRadioSexMale.setError(null);

			String nickname = mTxtNickname.getText().toString();

			// Check for a valid nickname.
			if (TextUtils.isEmpty(nickname)) {
				mTxtNickname.setError(getString(R.string.error_field_required));
				mTxtNickname.requestFocus();
				return false;
			}
			// Length is checked before spaces and special characters, so "a b" fails on nothing
			// and "ab c" fails on the space.
			if (nickname.length() < 2 || nickname.length() > 16) {
				mTxtNickname.setError(getString(R.string.error_invalid_nickname) + getString(R.string.error_invalid_nickname_length));
				mTxtNickname.requestFocus();
				return false;
			}
			if (StringUtil.hasSpace(nickname)) {
				mTxtNickname.setError(getString(R.string.error_invalid_nickname) + getString(R.string.error_invalid_nickname_contains_space));
				mTxtNickname.requestFocus();
				return false;
			}
			if (StringUtil.hasSpecialChar(nickname)) {
				mTxtNickname.setError(getString(R.string.error_invalid_nickname) + getString(R.string.error_invalid_nickname_contains_specialchar));
				mTxtNickname.requestFocus();
				return false;
			}

			// Only emptiness is checked; the format comes from the date picker or the Facebook
			// prefill.
			String dob = mTxtDob.getText().toString();

			// Check for a valid dob.
			if (TextUtils.isEmpty(dob)) {
				mTxtDob.setError(getString(R.string.error_field_required));
				mTxtDob.requestFocus();
				return false;
			}

			// Check for a valid sex.
			if (mRadioSex.getCheckedRadioButtonId() == -1) {
				// The error is shown on the male button, since the group itself takes no error
				// text, and focus is not moved.
				mRadioSexMale.setError(getString(R.string.error_invalid_sex));
				return false;
			}
		} else if (no == 3) {
			// Reset errors.
			mTxtTown.setError(null);

			// Only emptiness is checked; the text may be typed or set from the map picker's
			// result.
			String town = mTxtTown.getText().toString();

			// Check for a valid town.
			if (TextUtils.isEmpty(town)) {
				mTxtTown.setError(getString(R.string.error_field_required));
				return false;
			}
		}

		return true;
	}

	/**
	 * Shows a birth-date picker capped at now and starting at the current field value or today.
	 */
	private void showDatePicker() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mTxtDob.getWindowToken(), 0);

		String dob = mTxtDob.getText().toString();

		Calendar c = Calendar.getInstance();
		Calendar m = Calendar.getInstance();

		// m keeps its current time of day, so c ends up as the present moment and setMaxDate
		// allows dates up to today.
		m.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		c.clear();
		c.setTimeInMillis(m.getTimeInMillis());

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// A 10-character value is read as yyyy-MM-dd; "1990-07-15" gives year 1990, month 6 and
		// day 15, since Calendar months count from 0.
		if (!dob.isEmpty() && dob.length() == 10) {
			year = Integer.parseInt(dob.substring(0, 4));
			month = Integer.parseInt(dob.substring(5, 7)) - 1;
			day = Integer.parseInt(dob.substring(8, 10));
		}

		MDatePickerDialog d = new MDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// monthOfYear is 0-based, so July (6) is written as "07", e.g. "1990-07-15".
				String dob = String.format(Locale.KOREAN, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
				mTxtDob.setText(dob);
			}
		}, year, month, day);

		d.setMaxDate(c);
		d.show();
	}

	/**
	 * Logs in with the account that has just been joined.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Login response bundle; its "success" flag decides the task's result.
		 */
		protected Bundle result;

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs on a background thread; result must not be null, since getBoolean is called on
			// it at once.
			result = AuthController.login(mEmail, mPassword);
			if (!result.getBoolean("success")) {
				return false;
			}

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(JoinActivity.this);
			SharedPreferences.Editor e = pref.edit();
			e.putString("last_email", mEmail);
			// commit writes synchronously, which is done here on the background thread.
			e.commit();

			return true;
		}

		/**
		 * Back on the UI thread; clears the guard, and only a successful login sets
		 * RESULT_FIRST_USER and posts FirstLoginEvent.
		 */
		@Override
		protected void onPostExecute(final Boolean success) {
			isProcessing = false;

			if (success) {
				JoinActivity.this.setResult(Activity.RESULT_FIRST_USER);
				JoinActivity.this.finish();
				MyBus.post(new FirstLoginEvent());
			}

			// The activity closes whether or not the login succeeded.
			finish();
		}

		/**
		 * Cancellation only clears the guard so the start button works again.
		 */
		@Override
		protected void onCancelled() {
			isProcessing = false;
		}
	}
}
