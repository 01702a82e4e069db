/*
 * Shows the signed-in user's coin and heart counts above seven item tiles, and sends each tile tap
 * through tryPurchase to MainActivity's item-detail screen with a fixed id and type. The fragment
 * registers with MyBus in onCreate and unregisters in onDestroy. While registered, the two
 * onEventMainThread handlers rewrite the count labels whenever coin or heart update events arrive.
 * The counts are read from Auth.getUser() once, when the view is created, and after that they
 * change only through events.
 */
package com.peldenor.dongnaemon.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.event.CoinUpdateEvent;
import com.peldenor.dongnaemon.android.event.HeartUpdateEvent;
import com.peldenor.dongnaemon.android.model.Auth;
import com.peldenor.dongnaemon.android.model.User;
import com.peldenor.util.dialog.MDialog;
import com.peldenor.util.eventbus.MyBus;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ItemStoreFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ItemStoreFragment extends BaseFragment {
    private static final String TAG = "ItemStoreFragment";

    /**
     * Both event handlers look up their labels through this view, so they depend on onCreateView
     * having already run.
     */
    private View mView;

    /**
     * Snapshot of the user taken at view creation. The event handlers update the labels but not
     * this object, so its counts can fall behind what is on screen.
     */
    private User mMe;

    public ItemStoreFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments bundle is empty, but setting it means getArguments() is non-null in onCreate.
     */
    public static ItemStoreFragment newInstance() {
        ItemStoreFragment fragment = new ItemStoreFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans the fragment's lifetime, not the view's, and is undone by the
        // matching unregister in onDestroy.
        MyBus.register(this);

        if (getArguments() != null) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyBus.unregister(this);
    }

    /**
     * Assumes Auth.getUser() returns a user. Prefixing with "" turns each count into label text,
     * so a coin count of 120 shows as "120".
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        mView = inflater.inflate(R.layout.fragment_item_store, container, false);

        //내 하트와 코인을 가져와서 표시.
        mMe = Auth.getUser();

        ((TextView)mView.findViewById(R.id.item_store_current_amount)).setText(""+mMe.getCoin());
        ((TextView)mView.findViewById(R.id.main_cnt_heart)).setText("" + mMe.getHeart());

        mView.findViewById(R.id.btn_item_store_ab_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Ids 1 to 3 and 6 pass "BUY", ids 4 and 5 pass "AUCTION", and id 7 passes "AUCTION2". The
        // type string reaches openItemDetail unchanged.
        mView.findViewById(R.id.item_store_item_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryPurchase(1, "BUY");
            }
        });
        mView.findViewById(R.id.item_store_item_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryPurchase(2, "BUY");
            }
        });
        mView.findViewById(R.id.item_store_item_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryPurchase(3, "BUY");
            }
        });
        mView.findViewById(R.id.item_store_item_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryPurchase(4, "AUCTION");
            }
        });
        mView.findViewById(R.id.item_store_item_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryPurchase(5, "AUCTION");
            }
        });
        mView.findViewById(R.id.item_store_item_6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryPurchase(6, "BUY");
            }
        });
        mView.findViewById(R.id.item_store_item_7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryPurchase(7, "AUCTION2");

            }
        });

        return mView;
    }

    /**
     * If isPurchased reports true, a localized alert is shown and the user stays on this screen.
     * Otherwise the host activity is cast to MainActivity, so the fragment must be hosted there.
     * Since isPurchased returns false for every id, each tap opens the detail screen.
     */
    public void tryPurchase(int item_id, String item_type) {
        //아이템을 선택했을때, 해당 아이템, 아이템의 타입(구매/경매)과 함께 상세보기 화면을 연다.
        if(isPurchased(item_id)){
            String msg = getString(R.string.error_item_already_purchased);
            MDialog.alert(getActivity(), msg);
        } else {
            ((MainActivity)getActivity()).openItemDetail(item_id, item_type);
        }

    }

    public boolean isPurchased(int item_id){
        // 항상 미구매로 처리.
        return false;
    }

    /**
     * Replaces the coin label with the count carried by the event. For example, an event holding
     * 350 makes the label read "350".
     */
    public void onEventMainThread(CoinUpdateEvent e){
        ((TextView)mView.findViewById(R.id.item_store_current_amount)).setText(""+e.getCoinCount());
    }

    public void onEventMainThread(HeartUpdateEvent e){
        ((TextView)mView.findViewById(R.id.main_cnt_heart)).setText(""+e.getHeartCount());
    }

    @Override
    public void update() {

    }
}
