/*
 * Dialog that shows the items passed to newInstance in a read-only horizontal strip and reports
 * which of three buttons was tapped to the host, which must implement Delegate. The items travel
 * through the arguments Bundle as a Serializable ArrayList and are read back in b(Bundle). An
 * anonymous base adapter shows them in fixed-size cells with the date hidden. Cancel and confirm
 * hand the same list back to the host, and e() drops the delegate and the adapter.
 */
package com.ixrora.video360editor.ui.activities.graphicPicker;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrora.video360editor.R;

import java.util.ArrayList;
import java.util.List;

public class InvalidGraphicDialogFragment extends DialogFragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    private ArrayList<GraphicPickerItem> invalidItems;
    private Delegate delegate;

    /**
     * The list is stored under the key "invalidItems", which b(Bundle) reads back.
     */
    public static InvalidGraphicDialogFragment newInstance(ArrayList<GraphicPickerItem> invalidItems) {
        InvalidGraphicDialogFragment fragment = new InvalidGraphicDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("invalidItems", invalidItems);
        fragment.g(args);

        return fragment;
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        // Without arguments, invalidItems stays null and the adapter receives a null list.
        if (j() != null) {
            invalidItems = (ArrayList<GraphicPickerItem>) j().getSerializable("invalidItems");
        }
    }

    @Override
    public View a(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_invalid_graphic_dialog, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.popup_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Only the holder factory b is overridden; cells get their size from a dimension resource,
        // and the date view is hidden.
        GraphicPickerBaseAdapter adapter = new GraphicPickerBaseAdapter(inflater.getContext(), invalidItems, n().getDimensionPixelSize(R.dimen.general_margin_small)) {
            @Override
            public RecyclerView.ViewHolder b(ViewGroup parent, int position) {
                return createItemHolder(parent, position);
            }

            public GraphicPickerViewHolder createItemHolder(ViewGroup parent, int position) {
                View v = inflater.inflate(R.layout.item_video_picker_internal, parent, false);
                // Inflating with a parent and attachToRoot false gives the view layout params, so
                // they can be edited here before use.
                ViewGroup.LayoutParams params = v.getLayoutParams();
                params.width = InvalidGraphicDialogFragment.this.n().getDimensionPixelSize(R.dimen.video_picker_invalid_dialog_item_size);
                params.height = InvalidGraphicDialogFragment.this.n().getDimensionPixelSize(R.dimen.video_picker_invalid_dialog_item_size);
                v.setLayoutParams(params);
                v.findViewById(R.id.video_picker_date).setVisibility(View.GONE);
                return new GraphicPickerViewHolder(v);
            }
        };
        recyclerView.setAdapter(adapter);
        v.findViewById(R.id.popup_close_btn).setOnClickListener(this);
        v.findViewById(R.id.popup_cancel_btn).setOnClickListener(this);
        v.findViewById(R.id.popup_confirm_btn).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View view) {
        // Only the three popup buttons register this listener; any other id does nothing.
        switch (view.getId()) {
            case R.id.popup_close_btn:
                delegate.onClose(this);
                break;
            case R.id.popup_cancel_btn:
                delegate.onCancel(this, invalidItems);
                break;
            case R.id.popup_confirm_btn:
                delegate.onConfirm(this, invalidItems);
                break;
        }
    }

    @Override
    public void a(Context context) {
        super.a(context);
        // The host context must implement Delegate; otherwise attaching throws at once instead of
        // failing at the first click.
        if (!(context instanceof Delegate)) {
            throw new RuntimeException(context.toString()
                    + " must implement Delegate");
        }
        this.delegate = (Delegate) context;
    }

    @Override
    public void e() {
        // The delegate is dropped and the adapter is detached from the RecyclerView.
        super.e();
        this.delegate = null;
        this.recyclerView.setAdapter(null);
    }

    public interface Delegate {
        void onClose(DialogFragment df);
        void onCancel(DialogFragment df, List<GraphicPickerItem> itemsFailed);
        void onConfirm(DialogFragment df, List<GraphicPickerItem> itemsFailed);
    }
}
