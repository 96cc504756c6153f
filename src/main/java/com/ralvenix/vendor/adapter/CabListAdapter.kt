/*
 * Lists cabs in a RecyclerView, showing each cab's model name, registration number and
 * verification label. The edit control appears only on rows whose is_verify is 0. A tap on it goes
 * through doEdit, which reads the row position back from the view's tag. It then hands that row's
 * cab_id and cab_model_id to the CustomClickListener.
 */
package com.ralvenix.vendor.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ralvenix.vendor.R
import com.ralvenix.vendor.models.Detail
import kotlinx.android.synthetic.main.item_list.view.*

class CabListAdapter(var context: Context, var mList: List<Detail>,var customClickListener: CustomClickListener?) : RecyclerView.Adapter<CabListAdapter.CabViewHolder>() {

    interface  CustomClickListener{
        /**
         * Receives the ids of the row whose edit control was tapped.
         */
        fun onClick(cab_id:Int,cab_model_id:Int)
    }
    override fun onBindViewHolder(holder: CabViewHolder, position: Int) {

        holder.item_data.text = mList[position].model_name
        holder.item_info.text = mList[position].reg_number
        verificationStatus(mList[position].is_verify,holder)
        // Only unverified cabs can be edited
        if(mList[position].is_verify!=0)
            holder.editView.visibility=View.GONE
        else
            holder.editView.visibility=View.VISIBLE

        holder.editView.tag = position
        holder.editView.setOnClickListener {
            doEdit(it)
        }
    }

    fun doEdit(view:View) {
        // onBindViewHolder always stores the bound position in this tag, so it holds an Int here.
        // customClickListener must be non-null, or the !! throws.
        val position = view.getTag() as Int?
        customClickListener!!.onClick(mList[position!!].cab_id,mList[position].cab_model_id)
    }

    // Only codes 0 and 1 have a label. Any other code clears the text left by whichever row last
    // used this recycled holder.
    private fun verificationStatus(verificationCode:Int,holder: CabViewHolder){
        when(verificationCode){
            0 ->{
                // The colour is looked up through the adapter's own Context rather than the row's.
                holder.verificationStatus.setTextColor(context.resources.getColor(R.color.colorError))
                holder.verificationStatus.text = "Not Verified"
            }

            1 ->{
                holder.verificationStatus.setTextColor(context.resources.getColor(R.color.colorSuccess))
                holder.verificationStatus.text = "Verified"
            }
            else -> holder.verificationStatus.text = ""
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CabViewHolder {

        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_list, parent, false)
        return CabViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    // Holds the four row views, looked up once for each inflated item_list row.
    public class CabViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var item_data = view.item_data
        var item_info = view.item_info
        var editView = view.editView
        var verificationStatus = view.verificationStatus

    }
}
