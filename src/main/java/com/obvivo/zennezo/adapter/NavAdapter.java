/*
 * Supplies navigation drawer rows to a RecyclerView; each row shows a title, an icon and an
 * optional counter taken from a NavDrawerItem. Rows are coloured by
 * MainCategoryActivity.opened_fragment when bound. Taps are passed on, with the row position, to
 * the listener set through SetOnClickListner. touchPosition and selectPosition only record a
 * position and ask for the old and new rows to be rebound.
 */
package com.obvivo.zennezo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennezo.MainCategoryActivity;
import com.zennezo.R;
import com.zennezo.Utils.OnItemClickListener;
import com.obvivo.zennezo.model.NavDrawerItem;

import java.util.Collections;
import java.util.List;

public class NavAdapter extends RecyclerView.Adapter<NavAdapter.ViewHolder>
{
    private static final int TYPE_ITEM = 1;
    Context context;
    OnItemClickListener mItemClickListner;
    List<NavDrawerItem> navDrawerItems= Collections.emptyList();
    private LayoutInflater layoutInflater;
    private int mSelectedPosition;
    /**
     * -1 means no row has been touched yet, so touchPosition skips refreshing a previous row.
     */
    private int mTouchedPosition = -1;


    public NavAdapter(Context context,List<NavDrawerItem> data)
    {
        this.context=context;
        this.navDrawerItems=data;
    }

    @Override
    public  ViewHolder onCreateViewHolder(ViewGroup parent,int viewType)
    {
        View v;
        ViewHolder viewHolder=null;
        // getItemViewType always returns TYPE_ITEM, so this branch is always taken and a holder is
        // always returned.
        if(viewType == TYPE_ITEM) {
            v= LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_list_item,parent,false);
            viewHolder = new ViewHolder(v,viewType,context);
        }
        return viewHolder;
    }



    @Override
    public void onBindViewHolder(ViewHolder holder, final int position)
    {


        // Holderid is set to 1 only for holders built for TYPE_ITEM, the only kind this adapter
        // creates.
        if(holder.Holderid ==1) {
            // The row for the fragment that is currently open gets a grey background, any other
            // row white.
            if(MainCategoryActivity.opened_fragment==position) {
                holder.ItemView.setBackgroundColor(Color.parseColor("#b6b6b6"));
            }
            else {
                holder.ItemView.setBackgroundColor(Color.parseColor("#ffffff"));
            }

            NavDrawerItem item = navDrawerItems.get(position);
            holder.textView.setText(item.getTitle());
            holder.imageView.setImageResource(item.getIcon());
            holder.txtCount.setText(item.getCount());

            // getCount() is a string. When the counter is enabled it must parse as an integer, and
            // a value of 0 hides the counter instead of showing "0".
            if(navDrawerItems.get(position).getCounterVisibility()) {
                if(Integer.parseInt(navDrawerItems.get(position).getCount())==0)
                {
                    holder.txtCount.setVisibility(View.GONE);

                }
                else {
                    holder.txtCount.setText(navDrawerItems.get(position).getCount());
                    holder.txtCount.setVisibility(View.VISIBLE);
                }

            }
            else {
                holder.txtCount.setVisibility(View.GONE);
            }
        }



    }

    /**
     * Rebinding both rows makes onBindViewHolder redraw them; a negative position on either side
     * is not refreshed.
     */
    private void touchPosition(int position)
    {
        int lastPosition = mTouchedPosition;
        mTouchedPosition = position;
        if (lastPosition >=0)
            notifyItemChanged(lastPosition);

        if (position >=0)
            notifyItemChanged(position);
    }

    /**
     * mSelectedPosition starts at 0, so the first call also rebinds row 0; unlike touchPosition,
     * neither position is checked for being negative.
     */
    public void selectPosition(int position)
    {
        int lastPosition = mSelectedPosition;
        mSelectedPosition = position;
        notifyItemChanged(lastPosition);
        notifyItemChanged(position);

    }
    @Override
    public int getItemCount() {
        return navDrawerItems.size();
    }
    public int getItemViewType(int position){
        return TYPE_ITEM;

    }
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textView;
        ImageView imageView;
        int Holderid;
        TextView txtCount;
        Context contxt;
        View ItemView;


        public ViewHolder(View itemView,int ViewType,Context conText)
        {
            super(itemView);
            contxt=conText;
            if( ViewType == TYPE_ITEM){
                ItemView=itemView;
                textView=(TextView) itemView.findViewById(R.id.title);
                imageView=(ImageView) itemView.findViewById(R.id.icon);
                txtCount=(TextView) itemView.findViewById(R.id.counter);
                Holderid=1;
                itemView.setOnClickListener(this);
            }


        }

        @Override
        public void onClick(View v) {
            // Taps made before a listener is registered are ignored.
            if (mItemClickListner != null) {
                mItemClickListner.onItemClick(v, getPosition());
            }
        }
    }
    public void SetOnClickListner(final OnItemClickListener mItemClickListner){
        this.mItemClickListner = mItemClickListner;
    }
}
