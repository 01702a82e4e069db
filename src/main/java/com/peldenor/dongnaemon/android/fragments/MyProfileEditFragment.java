/*
 * Lets the logged-in user edit their profile: birth date, job, free text and a grid of up to eight
 * photos. onCreate takes the user from Auth, and onCreateView fills the fields and the GridAdapter
 * from that user and wires up the listeners. Tapping a grid cell opens a menu that starts
 * CameraActivity; the file path it returns is uploaded by uploadImage, and the resulting URL is
 * written into the cell remembered in mOpenedPosition. After each change, build keeps an "append"
 * placeholder at the end of the grid while it holds fewer than eight entries, and the count checks
 * have to allow for it. Confirm copies the fields and photos into the user, saves it through Auth
 * and UserController, posts an AuthUserUpdatedEvent and closes.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.peldenor.android.ui.FixedGridView;
import com.peldenor.android.ui.MDatePickerDialog;
import com.peldenor.android.ui.SquareImageView;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.CameraActivity;
import com.peldenor.dongnaemon.android.controller.UserController;
import com.peldenor.dongnaemon.android.event.AuthUserUpdatedEvent;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.ImageUtils;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.eventbus.MyBus;
import com.peldenor.util.volley.JSONMultipartRequest;
import com.peldenor.util.volley.MyVolley;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileEditFragment extends BaseFragment {
	private static final String TAG = "MyProfileEditFragment";
	/**
	 * Set by edits to the text and job fields, by photo updates and by photo removals; both
	 * factory methods reset it to false.
	 */
	public boolean mChanged = false;
	private View mView;
	private boolean mIsEditing = false;

	/**
	 * Shared instance handed out by getInstance; newInstance leaves it untouched.
	 */
	private static MyProfileEditFragment mFragment;
	private GridAdapter mGridAdapter;
	private FixedGridView mGridView;

	public static MyProfileEditFragment newInstance() {
	 	MyProfileEditFragment fragment = new MyProfileEditFragment();
	 	fragment.mChanged = false;
		return fragment;
	}
	
	/**
	 * Returns the same fragment on every call, creating it only once, and clears mChanged each
	 * time; newInstance builds a new fragment instead.
	 */
	public static MyProfileEditFragment getInstance() {
        if(mFragment == null) {
        	mFragment = new MyProfileEditFragment();
        }
		mFragment.mChanged = false;
	    return mFragment;
	}

	private User mMe;
	private User mUser;
	/**
	 * Id of the logged-in user, left at 0 when nobody is logged in; it is only shown in the
	 * failure alert.
	 */
	private int mId = 0;

	public MyProfileEditFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The user is read only when someone is logged in; otherwise mMe stays null and
		// onCreateView calls failed().
		if(Auth.isLogin()) {
			mMe = Auth.getUser();
			if(mMe != null) {
				mId = mMe.getId();
			}
		}
	}
	
	/**
	 * Shows the loading error with mId appended and closes the fragment once the alert's button is
	 * pressed.
	 */
	public void failed() {
		String msg = getString(R.string.error_loading_content);
		MDialog.alert(getActivity(), msg + " (id:" +  mId + ")", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}
	
	public void showLoading(boolean show) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_myprofile_edit, container, false);

    	mGridView = (FixedGridView) mView.findViewById(R.id.profile_grid_photos);
        mGridAdapter = new GridAdapter(mView.getContext());
        mGridView.setAdapter(mGridAdapter);
		showLoading(true);
		
		// mUser refers to the same User object as mMe, so the setters in updateUser act on that
		// object.
		if((mUser = mMe) == null) {
			failed();
		} else {
		
			// addItem skips null or blank image slots, so the grid holds only the photos that
			// exist, in order, and build then appends the placeholder. For example, if only img1
			// and img2 are set, the grid is [img1, img2, "append"].
			mGridAdapter.clear();
			mGridAdapter.addItem(mUser.getImg1());
			mGridAdapter.addItem(mUser.getImg2());
			mGridAdapter.addItem(mUser.getImg3());
			mGridAdapter.addItem(mUser.getImg4());
			mGridAdapter.addItem(mUser.getImg5());
			mGridAdapter.addItem(mUser.getImg6());
			mGridAdapter.addItem(mUser.getImg7());
			mGridAdapter.addItem(mUser.getImg8());
			mGridAdapter.build();
			mGridAdapter.notifyDataSetChanged();
			
			((TextView)mView.findViewById(R.id.myprofile_edit_dob)).setText(mUser.getDob());
			((TextView)mView.findViewById(R.id.myprofile_edit_job)).setText(mUser.getJob());
			((TextView)mView.findViewById(R.id.myprofile_edit_text)).setText(mUser.getText());
			showLoading(false);
			
			((EditText)mView.findViewById(R.id.myprofile_edit_text)).addTextChangedListener(new TextWatcher() {
				public void  afterTextChanged (Editable s) {}
				public void	beforeTextChanged (CharSequence s, int start, int count, int after) {}
				public void onTextChanged (CharSequence s, int start, int before, int count) {
					mChanged = true;
				}
			});
			((EditText)mView.findViewById(R.id.myprofile_edit_job)).addTextChangedListener(new TextWatcher() {
				public void  afterTextChanged (Editable s) {}
				public void	beforeTextChanged (CharSequence s, int start, int count, int after) {}
				public void onTextChanged (CharSequence s, int start, int before, int count) {
					mChanged = true;
				}
			});
			
			// Both focus and click open the picker, because in touch mode the tap that first gives
			// the field focus does not fire a click.
			mView.findViewById(R.id.myprofile_edit_dob).setOnFocusChangeListener(new View.OnFocusChangeListener() {
		        @Override 
		        public void onFocusChange(View v, boolean hasFocus) {
		        	if(hasFocus) {
		        		showDatePicker();
		        	}
		        }
		    });
			mView.findViewById(R.id.myprofile_edit_dob).setOnClickListener(new View.OnClickListener() {
		        @Override 
		        public void onClick(View v) {
		        	showDatePicker();
		        }
		    });
			
			mView.findViewById(R.id.btn_myprofile_edit_ab_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			mView.findViewById(R.id.btn_myprofile_edit_ab_confirm).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateUser();
				}
			});
			
		}
		return mView;
	}
	
	private void showDatePicker() {
    	// Hides the keyboard so it does not sit over the date dialog.
    	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
		
		String dob = ((TextView)mView.findViewById(R.id.myprofile_edit_dob)).getText().toString();
		// A birth date that is empty or not yyyy-MM-dd opens the picker at today.
		if (!dob.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
			dob = String.format(Locale.KOREAN, "%1$tY-%1$tm-%1$td", Calendar.getInstance());
		}
		// The fixed offsets rely on the yyyy-MM-dd check above. For example, "1990-05-17" gives
		// year 1990, month 4 (Calendar months count from 0) and day 17.
		int year = Integer.parseInt(dob.substring(0, 4));
		int month = Integer.parseInt(dob.substring(5, 7)) - 1;
		int day = Integer.parseInt(dob.substring(8, 10));
		// c ends up as the current moment. m takes today's year, month and day while keeping the
		// current time of day, and c is cleared and set to m's millis, so the picker's maximum
		// date is now and no future birth date can be chosen.
		Calendar c = Calendar.getInstance();
		Calendar m = Calendar.getInstance();
		m.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		
		c.clear();
		c.setTimeInMillis(m.getTimeInMillis());

		MDatePickerDialog d = new MDatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Adds 1 back to the zero-based month, so 1990, 4, 17 becomes "1990-05-17".
				String dob = String.format(Locale.KOREAN, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
				((TextView)mView.findViewById(R.id.myprofile_edit_dob)).setText(dob);
			}
		}, year, month, day);
		d.setMaxDate(c);
		d.show();
	}
	
	protected void updateUser() {
		// The count includes the placeholder. One photo gives [url, "append"], a count of 2, and
		// passes. No photos gives only ["append"], a count of 1, and shows the require-photo
		// alert. With eight photos there is no placeholder and the count is 8.
		if(mGridAdapter.getCount() > 1) {
			String dob = ((TextView)mView.findViewById(R.id.myprofile_edit_dob)).getText().toString();
			String job = ((TextView)mView.findViewById(R.id.myprofile_edit_job)).getText().toString();
			String text = ((TextView)mView.findViewById(R.id.myprofile_edit_text)).getText().toString();
		
			mUser.setDob(dob);
			mUser.setJob(job);
			mUser.setText(text);
			
			// Images are rebuilt in grid order with the placeholder skipped, so the first cell
			// becomes img1 and therefore imgSrc.
			mUser.clearImages();
			for(int i = 0; i < mGridAdapter.getCount(); i++) {
				if(!((String) mGridAdapter.getItem(i)).equals("append")) {
					mUser.addImage((String) mGridAdapter.getItem(i));
				}
			}
			mUser.setImgSrc(mUser.getImg1());
			
			// The local Auth copy is updated and saved first, then UserController saves the user,
			// then the event carrying the new main image is posted, and finally finish refreshes
			// the profile screen.
			Auth.setUser(mUser.toJSON());
			Auth.save();
			UserController.save(mUser);
	
			MyBus.post(new AuthUserUpdatedEvent(mUser.getImgSrc()));
			finish();
		} else {
			String msg = getString(R.string.error_profile_require_photo);
			MDialog.alert(getActivity(), msg);
		}
	}
 
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
 
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
 
	@Override
	public void onDetach() {
		super.onDetach();
	}
 
	@Override
	public void onResume() {
		super.onResume();
		// Any exception, for example when the fragment has no activity or view at that point, is
		// printed and ignored.
		try {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mView.findViewById(R.id.myprofile_edit_text).getWindowToken(), 0);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
 
	@Override
	public void onPause() {
		super.onPause();
		// Same keyboard hiding as in onResume, with the same catch-all.
		try {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mView.findViewById(R.id.myprofile_edit_text).getWindowToken(), 0);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void finish() {
		// The MyProfileFragment singleton is redrawn before this fragment closes, so both cancel
		// and confirm refresh it.
		MyProfileFragment.getInstance().updateUI();
		super.finish();
	}
	
	public void close() {
		finish();
	}
	
	@Override
	public void update() {
	}
	
    /**
     * Holds photo URLs plus an optional "append" placeholder string. getView builds each cell, and
     * each cell's menu records its index in mOpenedPosition so the upload result can find it.
     */
    private class GridAdapter extends BaseAdapter {
        private static final String TAG = "MainGridAdapter";
        private Context mContext;
        private List<String> items = new ArrayList<String>();
         
        public GridAdapter(Context c) {
            mContext = c;
        }
        
        public void clear() {
			items.clear();
        }
         
        // Appends the "append" placeholder slot while there is room for more photos
        private void build() {
    		// Examples: [a, b, c] becomes [a, b, c, "append"]; a second call adds nothing because
    		// the last item is already the placeholder; an empty list becomes ["append"]; eight
    		// items get no placeholder.
    		if(getCount() < 8) {
    			if(getCount() > 0) {
    				if(!items.get(getCount() - 1).equals("append")) {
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
        	// A position out of range returns null instead of throwing.
        	return items != null && position < items.size() && position >= 0 ? items.get(position) : null;
        }

        public void setItem(int position, String url) {
        	// A negative position, such as an mOpenedPosition of -1, is ignored.
        	if(position >= 0) {
	        	items.set(position, url);
        	}
        }

        public void addItem(String url) {
        	// Null, empty and whitespace-only URLs are dropped; all other URLs are stored trimmed.
        	if(url != null && !url.isEmpty()) {
            	String s = url.trim();
            	if(s.length() > 0) {
                    items.add(s);
            	}
        	}
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	SquareImageView view = (SquareImageView)convertView;
        	
            // A recycled view is reused when one is passed in; otherwise a new square view is
            // created.
            if(view == null) {
            	view = new SquareImageView(mContext);
            }
            
    		final String url = items.get(position);
            // The placeholder shows a static drawable. A photo loads a thumbnail URL derived by
            // ImageUtils, center-cropped to 200x200, with the same drawable shown while it loads.
            if(url.equals("append")) {
                Picasso.with(getActivity())
	            	.load(R.drawable.user_placeholder)
	            	.into(view);
            } else {
            	String img_thumb = ImageUtils.getProfileThumbnail(url);
                Picasso.with(getActivity())
                	.load(img_thumb)
                	.resize(200, 200)
                	.centerCrop()
	            	.placeholder(R.drawable.user_placeholder)
	            	.into(view);
            }
            
            view.setOnTouchListener(new View.OnTouchListener() {
    			@Override
    			public boolean onTouch(View v, MotionEvent event) {
    				// Applies a colour filter on press and clears it on release or cancel;
    				// returning false lets the click listener still receive the tap.
    				switch(event.getAction()) {
    					case MotionEvent.ACTION_DOWN: {
    			        	SquareImageView tmp = (SquareImageView)v;
    			        	if(tmp != null) {
	    		        		tmp.getDrawable().setColorFilter(0x33000000, PorterDuff.Mode.SRC_ATOP);
	    		        		tmp.invalidate();
    			        	}
    						break;
    					}

    					case MotionEvent.ACTION_CANCEL:
    					case MotionEvent.ACTION_UP: {
    			        	SquareImageView tmp = (SquareImageView)v;
    			        	if(tmp != null) {
	    		        		tmp.getDrawable().clearColorFilter();
	    		        		tmp.invalidate();
    			        	}
    						break;
    					}
    				}
    				return false;
    			}
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override 
                public void onClick(View v) {
                	String[] items;
                	// Menu indices are 0 for camera and 1 for gallery. For a photo cell, 2 is
                	// delete and 3 is cancel; for the placeholder, 2 is cancel, which the url
                	// check below turns into a plain dismiss.
                	if(url.equals("append")) {
                		items = new String[] { getString(R.string.action_take_photo), getString(R.string.action_choose_photo_in_gallery), getString(R.string.action_cancel) };
                	} else {
                		items = new String[] { getString(R.string.action_take_photo), getString(R.string.action_choose_photo_in_gallery), getString(R.string.action_delete_photo), getString(R.string.action_cancel) };
                	}
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	if(which == 0) {
                        		// Remembers the tapped cell so the upload response writes into it.
                        		// Picking the placeholder makes the new photo replace it, and
                        		// build adds a fresh one: [a, "append"] with camera on index 1
                        		// becomes [a, url, "append"].
                        		mOpenedPosition = position;

            					Intent intent = new Intent(getActivity(), CameraActivity.class);
            					intent.putExtra("type", "camera");
                    			startActivityForResult(intent, PICK_FROM_CAMERA);                        	
                        	} else if(which == 1) {
                        		mOpenedPosition = position;

            					Intent intent = new Intent(getActivity(), CameraActivity.class);
            					intent.putExtra("type", "gallery");
                    			startActivityForResult(intent, PICK_FROM_ALBUM);                        	
                        	} else if(which == 2) {
                        		mOpenedPosition = -1;
                        		if(!url.equals("append")) {
                        			// Deleting is allowed while the grid holds more than one
                        			// entry, counting the placeholder: [a, "append"] becomes
                        			// ["append"].
                        			if(getCount() > 1) {
                        				adapterRemove(position);
                        			} else {
                        				String msg = getString(R.string.error_profile_require_first_photo);
                        				MDialog.alert(getActivity(), msg);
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

	/**
	 * Called from the upload response. It sets the cell and then runs build, so replacing the
	 * placeholder gets a new placeholder appended while there are fewer than eight entries.
	 */
	protected void adapterUpdate(int position, String url) {
		mGridAdapter.setItem(position, url);
		mGridAdapter.build();
		mGridAdapter.notifyDataSetChanged();
		mChanged = true;
	}

	private void adapterRemove(int position) {
		mGridAdapter.removeItem(position);
		mGridAdapter.build();
		mGridAdapter.notifyDataSetChanged();
		mChanged = true;
	}
	
    public void startPhotoPickerActivity() {
	}

	private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_ALBUM = 2;
	/**
	 * Grid index that the pending picture belongs to, or -1 when no cell is waiting.
	 */
	private int mOpenedPosition = -1;

    @Override
    public void onActivityResult(int request_code, int result_code, Intent data) {
        super.onActivityResult(request_code, result_code, data);
    	File file;
    	String filepath = null;
    	
    	// Neither the request code nor the result code is checked; any returned intent carrying a
    	// "filepath" extra starts an upload of that file.
    	if(data != null && data.hasExtra("filepath")) {
	    	filepath = data.getStringExtra("filepath");
	    	file = new File(filepath);
	    	uploadImage(file);
    	}
    }

    public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// Returns the DATA column from the first row of the content query.
		Cursor cursor = getActivity().managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
	
    public void uploadImage(File file) {
        // The progress dialog can be cancelled by the user and is dismissed in the finally block
        // once a response is handled.
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", "파일을 업로드 하는 중입니다.", true, true);
        RequestQueue queue = MyVolley.getRequestQueue();
        JSONMultipartRequest request = new JSONMultipartRequest(Request.Method.POST, "http://203.0.113.10:31000/image/post", 
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject obj) {
                    try {
                        // Success requires "type" to equal "ok", ignoring case. The "data" field
                        // then holds the URL, which is stored at mOpenedPosition as it stands when
                        // the response arrives. Any other response leaves the grid unchanged.
                        if(obj != null && obj.getString("type").equalsIgnoreCase("ok")) {
                        	String url = obj.getString("data");
                        	adapterUpdate(mOpenedPosition, url);
                        }
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        dialog.dismiss(); 
                    }
                }
            },
            null
        );

        // Sends the file as the multipart part "image" together with the form parameter
        // type=profile.
        request.addFile("image", file);
        request.addParam("type", "profile");

        queue.add(request);
    }
 }
