/*
 * Extends the base picker adapter with two-stage picking: an item's select button toggles its
 * selected flag and check indicator, and a pick button reports the item to the delegate. A
 * separate set of source paths, selectedNames, controls whether the pick button shows on bind and
 * is what isSelectable checks. Items are read by position from the inherited drawables list, which
 * replaceItems edits in place and setItems swaps out.
 */
package com.ixrora.video360editor.ui.activities.graphicPicker;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrora.video360editor.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GraphicPickerAdapter extends GraphicPickerBaseAdapter {

    /**
     * Keyed by source path, so two items with the same path share one entry.
     */
    private Set<String> selectedNames;
    private LayoutInflater layoutInflater;
    private Delegate delegate;

    public GraphicPickerAdapter(Context context, List<GraphicPickerItem> items, int lineSpace, Delegate delegate) {
        super(context, items, lineSpace);
        layoutInflater = LayoutInflater.from(context);
        this.delegate = delegate;
        this.selectedNames = new HashSet<>();
    }

    /**
     * Containment is read before the set changes, so c(i) runs only on a real change (removing a
     * present name or adding an absent one), only when animate is true, and only for the first
     * item whose source matches.
     */
    private void updateSelection(String name, boolean deselect, boolean animate) {
        boolean contained = selectedNames.contains(name);
        if(deselect) selectedNames.remove(name);
        else selectedNames.add(name);
        for (int i = 0; i < drawables.size(); ++i) {
            if (drawables.get(i).getSource().equals(name)) {
                if(animate) {
                    if (deselect && contained) c(i);
                    else if (!deselect && !contained) c(i);
                }
                break;
            }
        }
    }

    /**
     * Animate is false, so only the set changes and no call is made for the item's position.
     */
    private void deselect(String name) {
        updateSelection(name, true, false);
    }

    public boolean isSelectable(String name) {
        return !selectedNames.contains(name);
    }

    /**
     * Only swaps the list reference; unlike replaceItems, nothing else is called on the adapter.
     */
    public void setItems(List<GraphicPickerItem> m) {
        drawables = m;
    }

    /**
     * Requires the current list to be mutable, because it is emptied and refilled in place instead
     * of being replaced.
     */
    public void replaceItems(List<GraphicPickerItem> m) {
        if (drawables != null) {
            // Removal runs from the last index down, so each e(i) gets an index that is still
            // valid; with two items, 1 is removed and then 0.
            for (int i = drawables.size() - 1; i > -1; --i) {
                drawables.remove(i);
                e(i);
            }
            for (int i = 0; i < m.size(); ++i) {
                drawables.add(i, m.get(i));
                d(i);
            }
        } else {
            // With no list yet, m is adopted as is and e() is called once.
            drawables = m;
            e();
        }
    }

    @Override
    public RecyclerView.ViewHolder b(ViewGroup parent, int position) {
        return createItemHolder(parent, position);
    }

    @Override
    public int a() {
        return super.a();
    }

    public ItemViewHolder createItemHolder(ViewGroup parent, int position) {
        View v = layoutInflater.inflate(R.layout.item_video_picker, parent, false);
        return new ItemViewHolder(v);
    }

    public void bindItemHolder(ItemViewHolder holder, int position) {
        super.a(holder, position);
        GraphicPickerItem item = drawables.get(position);
        String image = item.getSource();
        // The pick button shows only for paths in selectedNames; setChecked(false) on the next
        // line hides it again, so an unselected item never shows it.
        holder.pickButton.setVisibility(selectedNames.contains(image) ? View.VISIBLE : View.GONE);
        holder.setChecked(item.isSelected());
    }

    @Override
    public void a(RecyclerView.ViewHolder holder, int i) {
        bindItemHolder((ItemViewHolder) holder, i);
    }

    @Override
    public void a(GraphicPickerViewHolder holder, int i) {
        bindItemHolder((ItemViewHolder) holder, i);
    }

    private void notifyPicked(GraphicPickerItem item) {
        if (this.delegate == null) return;
        this.delegate.onItemPicked(item);
    }

    class ItemViewHolder extends GraphicPickerViewHolder {

        private ItemViewHolder(View v) {
            super(v);

            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item is looked up through e() when the click happens, not captured at
                    // bind time.
                    final GraphicPickerItem item = GraphicPickerAdapter.this.drawables.get(e());
                    item.setSelected(!item.isSelected());
                    // With no delegate, the flag and indicator still toggle, but selectedNames is
                    // left as it was.
                    if (delegate != null) {
                        if (item.isSelected()) delegate.onItemSelected(item);
                        else {
                            deselect(item.getSource());
                            delegate.onItemDeselected(item);
                        }
                    }
                    setChecked(item.isSelected());
                }
            });
            pickButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyPicked(GraphicPickerAdapter.this.drawables.get(e()));
                }
            });
        }

        /**
         * Unchecking hides the pick button as well, while checking leaves its visibility as bind
         * set it.
         */
        private void setChecked(boolean value) {
            selectedIndicator.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
            if(!value) pickButton.setVisibility(View.GONE);
        }
    }

    public interface Delegate {
        void onItemSelected(GraphicPickerItem item);

        void onItemDeselected(GraphicPickerItem item);

        void onItemPicked(GraphicPickerItem item);
    }
}
