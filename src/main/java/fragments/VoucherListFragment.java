/*
 * Shows one provider's vouchers in a vertical RecyclerView and forwards taps. The constructor
 * keeps the activity, the list and the listener; onCreateView wraps that list in a VoucherAdapter,
 * and each tapped position is looked up through the adapter to get the voucher that goes to the
 * listener.
 */
package fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import adapter.VoucherAdapter;
import app.joytronik.com.R;
import model.Voucher;

/**
 * One provider's page on the order screen: its vouchers in a list. A tap hands the adapter,
 * the position and the voucher to the listener (which opens the order dialog).
 */
public class VoucherListFragment extends Fragment {

    public interface Listener {
        void onClick(VoucherAdapter adapter, int position, Voucher voucher);
    }

    private final Activity activity;
    private final ArrayList<Voucher> vouchers;
    private final Listener listener;

    /**
     * The list is stored as given, so the adapter works on the caller's own list object.
     */
    public VoucherListFragment(Activity activity, ArrayList<Voucher> vouchers, Listener listener) {
        this.activity = activity;
        this.vouchers = vouchers;
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached here: the fragment manager adds the returned view to the container itself.
        View view = inflater.inflate(R.layout.fragment_voucher_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        VoucherAdapter adapter = new VoucherAdapter(activity, vouchers);
        // The voucher is fetched at tap time; the listener must be non-null, or the first tap
        // throws.
        adapter.setListener(position -> listener.onClick(adapter, position, adapter.getItem(position)));
        recyclerView.setAdapter(adapter);
        return view;
    }
}
