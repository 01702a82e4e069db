/*
 * Backs a scrolling feed of says. It appends says parsed from JSON arrays or given as lists, and
 * binds each one into a row. getView sets the row's border and margins from its follow, friend and
 * auction flags, loads the author icon, and shows a relative time plus a distance from the user's
 * stored or last known location. It also cuts the body to three lines with a coloured "more"
 * suffix, shows or hides the say image, and wires the like, comment, profile and delete/report
 * actions. A deleted say leaves the list only after the server confirms, sliding out first when
 * its row is still on screen, where it is found through the "say_<id>" tag. Helpers look up
 * positions by say id or by author id.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.peldenor.android.ui.SquareImageView;
import com.peldenor.dongnaemon.android.Global;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.ImageViewActivity;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.controller.ReportController;
import com.peldenor.dongnaemon.android.controller.SayController;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.Report;
import com.peldenor.dongnaemon.android.model.Say;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.DateConverter;
import com.peldenor.util.DisplayUtil;
import com.peldenor.util.ImageUtils;
import com.peldenor.util.StringUtil;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.geo.LocationFinder;
import com.peldenor.util.picasso.transformations.MaxSizeTransformation;
import com.peldenor.util.picasso.transformations.RoundCornersTransformation;
import com.peldenor.util.volley.ResponseCallback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SayListAdapter extends BaseAdapter {
	/**
	 * Used for inflating, strings, colours and dialogs. The navigation casts need it to be a
	 * MainActivity.
	 */
	private Context mContext;
	
	private ArrayList<Say> mLobbyList;
	
	/**
	 * Maps each bound row position to the id of the say shown there, rewritten on every bind.
	 */
	private SparseIntArray mIdList;
	
	public SayListAdapter(Context context) {
		mContext = context;
		mLobbyList = new ArrayList<Say>();
		mIdList = new SparseIntArray();
	}
	
	/**
	 * Appends and never replaces, so callers call clear() first for a fresh list. Null or empty
	 * input leaves the list unchanged, and an entry that cannot be read is skipped. There is no
	 * duplicate check, so a say in two pages shows twice.
	 */
	public void update(JSONArray list) {
		if(list != null){
			int length = list.length();
			if(length > 0){
				ArrayList<Say> tmp_list = new ArrayList<Say>();
				for(int i = 0; i < length; i++){
					JSONObject obj = null;
					try {
						obj = (JSONObject) list.get(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(obj != null){
						Say tmp_say = new Say(obj);
						tmp_list.add(tmp_say);
					}
				}
				if(tmp_list.size() > 0){
					mLobbyList.addAll(tmp_list);
				}
			}
		}
	}

	/**
	 * Appends every element with no duplicate check.
	 */
	public void update(ArrayList<Say> list) {
		mLobbyList.addAll(list);
	}

	public void clear() {
		mLobbyList.clear();
	}

	@Override
	public int getCount() {
		return mLobbyList != null ? mLobbyList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null instead of throwing.
		return mLobbyList != null && position < mLobbyList.size() && position >= 0 ? mLobbyList.get(position) : null;
	}

	/**
	 * Out-of-range positions are silently ignored.
	 */
	public void setItem(int position, Say say) {
		if(mLobbyList != null && position < mLobbyList.size() && position >= 0){
			mLobbyList.set(position, say);
		}
	}
	
	public void addItem(Say say){
		if(mLobbyList != null){
			mLobbyList.add(say);
		}
	}

	@Override
	public long getItemId(int position) {
		Say say = (Say) getItem(position);
		// Uses the say id as the row id, or 0 when the position holds no say.
		return say != null ? say.getId() : 0;
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View row = convertView;
		
		if(row == null) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.say_list_item, parent, false);
		}
		
		final Say say = (Say)getItem(position);
		
		// 포지션에 따라 변하는 세이의 아이디를 위해 sparseArray를 이용
		mIdList.put(position, say.getId());
		
		// say에 있는 id를 tag로 요청 발송 후 응답 왔을 시 뷰의 태그가 say의 id와 같지 않을 시를 위함
		final String tag = "say_" + say.getId();

		// 태그 설정 해줌
		row.setTag(tag);
		
		// The same two LayoutParams objects are changed by each branch below. The checks run in
		// order: following, then friend, then neither, then auction. A later match overrides an
		// earlier one, so a friend whose say is also an auction gets the auction border.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) row.findViewById(R.id.say_list_btn_group).getLayoutParams();
		LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) row.findViewById(R.id.say_list_separator).getLayoutParams();
		
		// 5 dp converted to pixels. The same value is used as the author icon's corner radius.
		int margin = (int) DisplayUtil.DpToPixel(5);

		if(say.isFollowing()) {
			row.findViewById(R.id.say_list_item_border).setBackgroundResource(R.drawable.say_border_following);
			lp.setMargins(margin, 0, margin, margin);
			lp2.setMargins(margin, 0, margin, 0);

			row.findViewById(R.id.say_list_btn_group).setLayoutParams(lp);
			row.findViewById(R.id.say_list_separator).setLayoutParams(lp2);
		}
		
		if(say.isFriend()) { 
			row.findViewById(R.id.say_list_item_border).setBackgroundResource(R.drawable.say_border_friend);
			lp.setMargins(margin, 0, margin, margin);
			lp2.setMargins(margin, 0, margin, 0);

			row.findViewById(R.id.say_list_btn_group).setLayoutParams(lp);
			row.findViewById(R.id.say_list_separator).setLayoutParams(lp2);
		}
		
		// The reset to zero margins and the plain border is needed because recycled rows keep the
		// margins and border of the say they showed before.
		if(!say.isFriend() && !say.isFollowing()){
			row.findViewById(R.id.say_list_item_border).setBackgroundResource(R.drawable.say_border);
			lp.setMargins(0, 0, 0, 0);
			lp2.setMargins(0, 0, 0, 0);
			row.findViewById(R.id.say_list_btn_group).setLayoutParams(lp);
			row.findViewById(R.id.say_list_separator).setLayoutParams(lp2);
		}

		if(say.getAuction() == 1){
			row.findViewById(R.id.say_list_item_border).setBackgroundResource(R.drawable.say_border_auction);
			lp.setMargins(margin, 0, margin, margin);
			lp2.setMargins(margin, 0, margin, 0);

			row.findViewById(R.id.say_list_btn_group).setLayoutParams(lp);
			row.findViewById(R.id.say_list_separator).setLayoutParams(lp2);
		}

		// Asks for a new layout pass so the changed margins take effect on a recycled row.
		row.requestLayout();

		
		final SquareImageView userIcon = (SquareImageView) row.findViewById(R.id.say_list_usericon);	
		userIcon.setCorner(true);

		final TextView userName = (TextView) row.findViewById(R.id.say_list_username);
		
		final TextView timestamp = (TextView) row.findViewById(R.id.say_list_timestamp);
		final TextView body = (TextView) row.findViewById(R.id.say_list_body);
		final SquareImageView sayImage = (SquareImageView) row.findViewById(R.id.say_image);
		
		// Reset on every bind; whether the image stays visible is decided later from the say's
		// image URL.
		sayImage.setVisibility(View.VISIBLE);
		sayImage.setSquare(true);
		
		final RelativeLayout btnLike = (RelativeLayout) row.findViewById(R.id.say_list_btn_like);
		final TextView btnLikeText = (TextView) row.findViewById(R.id.say_list_btn_like_text);
		final RelativeLayout btnComment = (RelativeLayout) row.findViewById(R.id.say_list_btn_comment);

		final TextView cnt_like = (TextView) row.findViewById(R.id.say_list_item_like_cnt);
		final TextView cnt_comment = (TextView) row.findViewById(R.id.say_list_item_comment_cnt);

		final int say_id = say.getId();
		final int userId = say.getUserId();
		
		RoundCornersTransformation rct = new RoundCornersTransformation(margin);
		
		String user_thumb = ImageUtils.getProfileThumbnail(say.getUserIcon());
		
		Picasso.with(parent.getContext()).load(user_thumb)
		.resize(100, 100).centerCrop().transform(rct)
		.placeholder(R.drawable.user_placeholder)
		.into(userIcon);

		userName.setText(say.getUserName());
		
		boolean showDistance = false;
		
		double	latitude = 0;
		double	longitude = 0;
		
        // Prefers the logged-in user's stored coordinates and falls back to the device's last
        // known fix.
        User u = Auth.getUser();
		if(u != null){
			latitude = u.getLatitude();
			longitude = u.getLongitude();
			showDistance = true;
		}else{
	        Location location = LocationFinder.getLastLocation();
			if(location != null){
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				showDistance = true;
			}
		}
		
		// Any coordinate at or below zero turns the distance off. This covers the 0,0 default when
		// neither source exists, and also a negative latitude or longitude such as -33.9.
		if(latitude <= 0 || longitude <= 0){
			showDistance = false;
		}
        
        String time = DateConverter.timestampToRelativeString(mContext, say.getCreatedAt());
        
		// Produces "<relative time>, <relative distance>", or the time alone.
		if(showDistance){
			String distanceStr = LocationFinder.getRelativeDistance(LocationFinder.getDistance(latitude, longitude, say.getLatitude(), say.getLongitude()));
			timestamp.setText(time + ", " + distanceStr);
		}else{
			timestamp.setText(time);
		}
		
		// Says that are already expanded show their full body on a white background.
		if(say.isExpanded()){
			body.setText(say.getBody());
			try{
				body.setBackgroundColor(mContext.getResources().getColor(R.color.white));
			}catch(Exception e){}
		}else{
	        String text = StringUtil.getMaxlineText(say.getBody(), body, 3);
	        int lineCount = StringUtil.getLineCount(say.getBody());
	        // A body of 3 lines or fewer is marked expanded for good, so later binds take the
	        // shorter branch above.
	        if(lineCount <= 3){
	        	say.setExpanded(true);
	    		body.setText(say.getBody());
	        }else{
		        // Fallback label, used only if the string resource lookup throws.
		        String more = "더보기";
		        try{
		        more = mContext.getString(R.string.txt_more);
		        }catch(Exception e){
		        }
		        String newStr = text + " " + more;
		        // Only the suffix is coloured. For text "abcd" (4 chars), start is 5, just past
		        // the space, and end is the full length.
		        int start = text.length() + 1;
		        int end = newStr.length();
		        SpannableStringBuilder sb = new SpannableStringBuilder(newStr);
		        try{
			        final ForegroundColorSpan fcs = new ForegroundColorSpan(mContext.getResources().getColor(R.color.actionbar)); 
			        sb.setSpan(fcs, start, end , Spanned.SPAN_INCLUSIVE_INCLUSIVE); 
		        }catch(Exception e){
		        	e.printStackTrace();
		        }
				body.setText(sb);
	        }
		}
		final String sayImageUrl = say.getImgSrc();
		
		// Concatenating with "" passes a String. setText(int) would treat the count as a resource
		// id.
		cnt_like.setText(say.getCntLike() + "");
		cnt_comment.setText(say.getCntComment() + "");
		
		if(say.isLiked()){
			btnLikeText.setText(getString(R.string.action_unlike));
		}else{
			btnLikeText.setText(getString(R.string.action_like));
		}
		
		// 이 세이에 이미지 유알엘이 있는지 없는지에 따라서 이미지뷰를 숨기거나 보여줌
		if(sayImageUrl != null && sayImageUrl.trim().length() > 0){
			sayImage.setVisibility(View.VISIBLE);
			
			String say_thumb = ImageUtils.getSayThumbnail(sayImageUrl);
			
			// 재사용된 뷰에 남아 있는 이전 요청을 취소
			Picasso.with(parent.getContext()).cancelRequest(sayImage);
			Picasso.with(parent.getContext()).load(say_thumb)
			.transform(new MaxSizeTransformation(Global.getSayImageMaxSize()))
			.noFade()
			.into(sayImage);
			sayImage.setSquare(false);
		} else {
			sayImage.setVisibility(View.GONE);
			// Clearing the drawable keeps a recycled row from holding the previous say's image
			// while hidden.
			sayImage.setImageDrawable(null);
			sayImage.setSquare(false);
		}
		
		// 유저를 클릭하면 프로파일로 
		View.OnClickListener openProfileListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Auth.isLogin()){
					((MainActivity)mContext).openProfileFragment(userId);
				}else{
					MDialog.login(mContext);
				}
			}
		};
		
		// 포스트를 클릭하면 디테일로
		View.OnClickListener openSayListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Auth.isLogin()){
					((MainActivity)mContext).openSayDetailFragment(say_id);
				}else{
					MDialog.login(mContext);
				}
			}
		};

		userIcon.setOnClickListener(openProfileListener);
		userName.setOnClickListener(openProfileListener);
		
		row.findViewById(R.id.say_list_item_cnts).setOnClickListener(openSayListener);
		body.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the say by position at click time. A tap only expands the body and never
				// collapses it again.
				TextView tmp = (TextView)v;
				Say say = (Say) getItem(position);
				if(say.isExpanded() == false){
					say.setExpanded(true);
		    		tmp.setText(say.getBody());
		    		try{
		    			tmp.setBackgroundColor(mContext.getResources().getColor(R.color.white));
		    		}catch(Exception e){}
				}
			}
		});
		
		sayImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ImageViewActivity.class);
				// Passes the full image URL, not the thumbnail used in the row.
				intent.putExtra("image", sayImageUrl);
				mContext.startActivity(intent);
			}
		});
		
		btnLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Liking needs both a login and a profile image. Without an image, a confirm
				// dialog offers to open the profile editor.
				if(Auth.isLogin()){
					String img_src = Auth.getUser().getImgSrc();
					if(img_src != null && !TextUtils.isEmpty(img_src)){
						Say say = (Say) getItem(position);
						// Whether to like or unlike is read from the say at click time. A failed
						// request leaves the label as it was.
						if(say.isLiked()){
							// 이미 라이크된 상태
							SayController.unlike(say_id, new ResponseCallback() {
								@Override
								public void onSuccess(Object data) {
									btnLikeText.setText(getString(R.string.action_like));
								}
								@Override
								public void onFail(String msg, int code) {
									
								}
								@Override
								public void onError(VolleyError error) {
									
								}
							});
						}else{
							SayController.like(say_id, new ResponseCallback() {
								@Override
								public void onSuccess(Object data) {
									btnLikeText.setText(getString(R.string.action_unlike));
								}
								@Override
								public void onFail(String msg, int code) {
									
								}
								@Override
								public void onError(VolleyError error) {
									
								}
							});
						}
					}
					else{
						String msg = mContext.getResources().getString(R.string.msg_confirm_profile_portrait);
						MDialog.confirm(parent.getContext(), msg, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((MainActivity)mContext).openMyProfileEditFragment();
							}
						}, null);
					}
				}else{
					MDialog.login(mContext);
				}
			}
		});
		
		btnComment.setOnClickListener(openSayListener);
		
		row.findViewById(R.id.say_list_btn_report).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Auth.isLogin()){
					final User user = Auth.getUser();
					String[] items;
					// Item 0 is delete for the user's own say and report for anyone else's. Item 1
					// is cancel and only dismisses.
					if(userId == user.getId()){
						items = new String[]{
							getString(R.string.action_delete),
							getString(R.string.action_cancel),
						};
					}else{
						items = new String[]{
							getString(R.string.action_report),
							getString(R.string.action_cancel),
						};
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setItems(items, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int which) {
					               // The 'which' argument contains the index position
					               // of the selected item
					        	   if(which == 0 && userId == user.getId()){
					        		   // The say leaves the list only after the server confirms
					        		   // the delete.
					        		   SayController.delete(parent.getContext(), say_id, new ResponseCallback() {
										
										@Override
										public void onSuccess(Object data) {
								        	Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_left);
								        	animation.setAnimationListener(new Animation.AnimationListener() {
								        	   
								        	   @Override
								        	   public void onAnimationStart(Animation animation) {

								        	   }
								        	   
								        	   @Override
								        	   public void onAnimationRepeat(Animation animation) {
								        	   }
								        	   
								        	   @Override
								        	   public void onAnimationEnd(Animation animation) {
								        		   // Removes the entry at the position this row had
								        		   // when it was bound.
								        		   mLobbyList.remove(position);
								        		   notifyDataSetChanged();
								        	   }
								        	});
								        	// The row is found through the "say_<id>" tag set
								        	// during binding. A row scrolled away meanwhile is
								        	// gone, and the say is removed without the slide-out.
								        	View shown = parent.findViewWithTag(tag);
								        	if(shown != null){
								        		shown.startAnimation(animation);
								        	}else{
								        		mLobbyList.remove(position);
								        		notifyDataSetChanged();
								        	}
										}
										
										@Override
										public void onFail(String msg, int code) { }
										
										@Override
										public void onError(VolleyError error) { }
									});
					        	   }else if(which == 0){
					        		   // Reports the say by target type, say id and the reporting
					        		   // user's id, with a fixed reason text.
					        		   Report report = new Report();
					        		   report.setTarget("SAY");
					        		   report.setTargetId(say_id);
					        		   report.setUserId(user.getId());
					        		   report.setReason("소문 신고");
					        		   
					        		   ReportController.report(mContext, report);
					        	   }

					        	   // Runs for every choice, including cancel.
					        	   dialog.dismiss();
					           }
					    });
					builder.show();
				}else{
					MDialog.login(mContext);
				}
			}
		});
		
		return row;
	}
	
	/**
	 * Linear search returning the first match, or -1. For ids [7, 9, 9], id 9 gives 1.
	 */
	public int getItemPosition(int id){
		int position = -1;
		int count = mLobbyList.size();
		for(int i = 0; i < count; i++){
			Say s = mLobbyList.get(i);
			if(s.getId() == id){
				position = i;
				break;
			}
		}
		return position;
	}

	/**
	 * Returns every position holding a say by user_id, in ascending order, or an empty list.
	 */
	public ArrayList<Integer> getItemsByUser(int user_id){
		ArrayList<Integer> tmp = new ArrayList<Integer>();

		int count = mLobbyList.size();
		for(int i = 0; i < count; i++){
			Say s = mLobbyList.get(i);
			if(s.getUserId() == user_id){
				tmp.add(i);
			}
		}
		
		return tmp;
	}

	/**
	 * Resolves string resources through the adapter's context.
	 */
	private String getString(int id){
		return mContext.getString(id);
	}
}
