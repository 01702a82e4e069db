/*
 * Shows the users who liked one say, where the say is picked by an int id passed in through the
 * fragment arguments. newInstance puts the id into the argument Bundle and onCreate reads it back.
 * onCreateView inflates the layout and attaches an empty adapter. The list is only fetched once
 * the enter transition built in onCreateAnimation finishes: reloadList then asks SayController for
 * the likers and feeds the returned JSONArray into the adapter while a loading view is shown.
 * Tapping a row opens that user's profile when logged in, or a login dialog otherwise.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.peldenor.android.ui.SquareImageView;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.controller.SayController;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.FragmentUtils;
import com.peldenor.util.ImageUtils;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.volley.ResponseCallback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SayLikeListFragment extends BaseFragment {
	/**
	 * Bundle key that newInstance writes the say id under and onCreate reads it from.
	 */
	private static final String ARG_PARAM1 = "say_id";
	
	/**
	 * Stays 0 when the fragment is created without arguments, and reloadList then asks for the
	 * likes of say 0.
	 */
	private int mSayId;
	
	private View mView;
	
	private ImageButton mBtnAbBack;
	
	private ListView mLikeList;
	
	private ListAdapter mLikeAdapter;
	
	/**
	 * Putting the id in the argument Bundle lets it survive when the framework recreates the
	 * fragment, which a constructor parameter would not.
	 */
	public static SayLikeListFragment newInstance(int say_id) {
		SayLikeListFragment fragment = new SayLikeListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, say_id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public SayLikeListFragment() { }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
            mSayId = getArguments().getInt(ARG_PARAM1);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		mView = inflater.inflate(R.layout.fragment_say_like_list, container, false);
		
		mBtnAbBack = (ImageButton) mView.findViewById(R.id.say_like_btn_ab_back);
		mBtnAbBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mLikeList = (ListView) mView.findViewById(R.id.say_like_list);
		// The adapter starts empty, so no rows appear until reloadList gets a successful response.
		mLikeAdapter = new ListAdapter(getActivity());
		mLikeList.setAdapter(mLikeAdapter);
		
		return mView;
	}

	@Override
	public void update() {
	}
	
	/**
	 * Every callback hides the loading view. Only onSuccess replaces the adapter data, so a failed
	 * request leaves the rows from the last successful load.
	 */
	public void reloadList() {
		showLoading(true);
		SayController.getLikeList(mSayId, false, new ResponseCallback() {
			@Override
			public void onSuccess(Object data) {
				showLoading(false);
				// An empty or null array becomes a single placeholder user with id -1 rather than
				// an empty list.
				mLikeAdapter.update((JSONArray)data);
				mLikeAdapter.notifyDataSetChanged();
			}
			@Override
			public void onFail(String msg, int code) {
				showLoading(false);
			}
			@Override
			public void onError(VolleyError error) {
				showLoading(false);
			}
		});

	}
	
	/**
	 * Looks the view up through mView, so it can only run after onCreateView. GONE also frees the
	 * view's layout space.
	 */
	protected void showLoading(boolean show) {
		View loading = mView.findViewById(R.id.say_like_list_loading);
		if (show) loading.setVisibility(View.VISIBLE);
		else loading.setVisibility(View.GONE);
	}
	
	@Override
	public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
		Animation anim;
		try {
			// nextAnim is 0 when no transition was requested. loadAnimation then throws, and the
			// catch below falls back to the default, where no listener is attached to load the
			// list.
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			if (!FragmentUtils.animationEnabled()) {
				// A zero duration keeps the listener in place, so with animations off the list
				// still loads as soon as the fragment enters.
				anim.setDuration(0);
			}
			// 진입 애니메이션이 끝난 뒤 목록을 불러옴
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Exit transitions also end here; only an entering fragment loads the list.
					if (enter) {
						reloadList();
					}
				}
			});
		} catch (Exception e) {
			// 애니메이션 리소스를 불러올 수 없으면 기본 처리
			anim = super.onCreateAnimation(transit, enter, nextAnim);
		}
		return anim;
	}
	
	private class ListAdapter extends BaseAdapter{
        private static final String TAG = "GridAdapter";
        private Context mContext;
        private List<User> mList = new ArrayList<User>();
        
        public ListAdapter(Context context) {
            mContext = context;
        }
        
        /**
         * Replaces the contents each time. An empty or null array yields one User with id -1.
         * Entries that fail to parse are skipped silently, so 3 entries with 1 bad one give 2
         * rows.
         */
        public void update(JSONArray mTopicList) {
        	if(mTopicList == null || mTopicList.length() == 0){
        		mList.clear();
        		User tmp = new User();
        		tmp.setId(-1);
        		mList.add(tmp);
        	}else{
        		mList.clear();
        		int length = mTopicList.length();
        		for(int i =0; i < length; i ++){
        			try {
        				User tmp = new User(mTopicList.getJSONObject(i));
        				mList.add(tmp);
        			} catch (JSONException e) { }
        		}
        		
        	}
        }
        
        /**
         * A non-empty list is kept by reference, not copied, so later changes the caller makes to
         * it appear here.
         */
        public void update(List<User> mTopicList) {
        	if(mTopicList == null || mTopicList.size() == 0){
        		mList.clear();
        		User tmp = new User();
        		tmp.setId(-1);
        		mList.add(tmp);
        	}else{
        		mList = mTopicList;
        	}
        }

        @Override
        public int getCount() {
                return mList != null ? mList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
                return mList != null ? mList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
                // Every row reports id 0.
                return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
                View row = convertView;

                // Reuses a recycled row when the list offers one and only inflates a new one
                // otherwise.
                if(row == null) {
                        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        row = inflater.inflate(R.layout.say_like_list_item, parent, false);
                }

                SquareImageView userIcon = (SquareImageView) row.findViewById(R.id.say_like_list_item_usericon);	
            	TextView userName = (TextView) row.findViewById(R.id.say_like_list_item_username);
                
                final User user = (User) getItem(position);

                String img_src = user.getImgSrc();
        		// Both branches load into the icon, so a recycled row never keeps the previous
        		// user's picture.
        		if(img_src != null && !TextUtils.isEmpty(img_src)){
        			String img_thumb = ImageUtils.getProfileThumbnail(img_src);
        			Picasso.with(getActivity()).load(img_thumb)
        			.resize(100, 100).centerCrop()
        			.placeholder(R.drawable.user_placeholder)
        			.into(userIcon);
        		}else{
        			Picasso.with(getActivity()).load(R.drawable.user_placeholder)
        			.resize(100, 100).centerCrop()
        			.into(userIcon);
        		}
        		
        		userName.setText(user.getNickname());


                row.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
         				// The cast needs the adapter's context to be a MainActivity.
         				if(Auth.isLogin()){
         					((MainActivity)mContext).openProfileFragment(user.getId());
         				}else{
         					MDialog.login(mContext);
         				}
                     }
                 });
                
                return row;
        }
}
	
}
