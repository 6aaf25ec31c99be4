package com.pelvenia.mitgun.util;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvenia.mitgun.DeliveredActivity;
import com.pelvenia.mitgun.DeliveredDetailsActivity;
import com.pelvenia.mitgun.DispatchedActivity;
import com.pelvenia.mitgun.DispatchedDetailsActivity;
import com.pelvenia.mitgun.OrderDetailsActivity;
import com.pelvenia.mitgun.PickedupActivity;
import com.pelvenia.mitgun.PickedupDetailsActivity;
import com.pelvenia.mitgun.R;

import java.util.List;

/**
 * Lists orders with a checkbox and an address text. Tapping the text opens a details screen, and
 * the hosting activity's type decides which screen.
 */
public class OrderAdapter extends ArrayAdapter<Order> implements OnClickListener {

	private LayoutInflater inflater = null ;
	private Context ctx = null;
	private List<Order> list = null ;

	public OrderAdapter(Context cx, List<Order> l) {
		super(cx, R.layout.orderitems, R.id.rowTextView, l);
		ctx = cx ; 
		list = l ;
		inflater = LayoutInflater.from(cx);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	/**
	 * All rows share one view type, which stays the same while the list grows or shrinks: a
	 * ListView reads the count once, when the adapter is set. getView binds every field of a
	 * recycled row view to its new order.
	 */
	public int getViewTypeCount() {
		return 1;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		CheckBox chkBox = null ;
		TextView txtView = null ;
		Button vbtn = null ;
		Button nbtn = null ;

		Order order = getItem(position); 

		if (convertView == null) { // no re-usable view, need to create a new one:
			convertView = inflater.inflate(R.layout.orderitems, null);

			txtView = (TextView) convertView.findViewById(R.id.rowTextView);
			chkBox = (CheckBox) convertView.findViewById(R.id.selectCheckBox);

			OrderViewHolder ov = new OrderViewHolder(txtView,chkBox,nbtn,vbtn);

			/**Setting up the OnClick listener for checkbox inside the ListView*/
			convertView.setTag(ov); 
			// This listener is attached once per inflated row. It reads the order from the tag, so
			// after reuse it updates whichever order was bound last.
			chkBox.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v ;
					Order order = (Order) v.getTag();
					order.setSelected(cb.isChecked());
				}
			});
			// The adapter's onClick handles this and finds the order through the tag set below.
			txtView.setOnClickListener(this) ;

		} else {
			/**Re-using the old view, Using the viewholder method to get hold of the views in the layout*/
			OrderViewHolder ov = (OrderViewHolder)convertView.getTag();
			chkBox = ov.getCheckBox(); 
			txtView = ov.getTextView();
			nbtn = ov.getNavButton();
			vbtn = ov.getViewButton();

		}
		// Tags must be set on every bind, in both branches. Otherwise clicks on a recycled row
		// would act on the old order.
		chkBox.setTag(order); 
		txtView.setTag(order);

		/**Setting up the order to be shown as checked or not*/
		chkBox.setChecked(order.isSelected()); 
		txtView.setClickable(true);
		// This makes links inside the HTML address clickable.
		txtView.setMovementMethod(LinkMovementMethod.getInstance());
		// The "\r\n" pair is replaced first so it becomes one break, not two. For example "A\r\nB"
		// becomes "A<br>B". Html.fromHtml would otherwise fold raw newlines into spaces.
		txtView.setText(Html.fromHtml(order.getOrderAddress().replace("\r\n","<br>").replace("\r","<br>").replace("\n","<br>"))); 

		/**Setting the font size*/
		PreferenceSerializer ps = new PreferenceSerializer(ctx);
		DriverCompletePreferences dp = ps.getApplicationPreferences();
		int fontSize = dp.getFontSize();
		chkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSize);
		txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSize);

		return convertView; /**Returning the instance of the view which is seen at present*/
	}

	public void onClick(View v){

		int resID = v.getId();
		Order order = (Order)v.getTag();

		// Only rowTextView is handled. Other ids do nothing.
		switch(resID){
		case R.id.rowTextView:
			// The details screen is chosen by the hosting activity, with OrderDetailsActivity as
			// the fallback. Every branch sends the same two extras.
			if(ctx instanceof DispatchedActivity ){
				Intent detailIntent = new Intent(Intent.ACTION_VIEW,null,ctx,DispatchedDetailsActivity.class);
				detailIntent.putExtra("com.pelvenia.mitgun.orderNo",order.getOrderNumber());
				detailIntent.putExtra("com.pelvenia.mitgun.mapAddress",order.getMapAddress());
				ctx.startActivity(detailIntent);
			}
			else if (ctx instanceof PickedupActivity){
				Intent detailIntent = new Intent(Intent.ACTION_VIEW,null,ctx,PickedupDetailsActivity.class);
				detailIntent.putExtra("com.pelvenia.mitgun.orderNo",order.getOrderNumber());
				detailIntent.putExtra("com.pelvenia.mitgun.mapAddress",order.getMapAddress());
				ctx.startActivity(detailIntent);
			}
			else if (ctx instanceof DeliveredActivity){
				Intent detailIntent = new Intent(Intent.ACTION_VIEW,null,ctx,DeliveredDetailsActivity.class);
				detailIntent.putExtra("com.pelvenia.mitgun.orderNo",order.getOrderNumber());
				detailIntent.putExtra("com.pelvenia.mitgun.mapAddress",order.getMapAddress());
				ctx.startActivity(detailIntent);
			}
			else{
				Intent detailIntent = new Intent(Intent.ACTION_VIEW,null,ctx,OrderDetailsActivity.class);
				detailIntent.putExtra("com.pelvenia.mitgun.orderNo",order.getOrderNumber());
				detailIntent.putExtra("com.pelvenia.mitgun.mapAddress",order.getMapAddress());
				ctx.startActivity(detailIntent);
			}

			break;


		}
	}

	/**The Wrapper class to hold the views to improve the efficiency of the application
	 * */

	private static class OrderViewHolder{
		private CheckBox checkBox;
		private TextView textView;
		private Button navButton ;
		private Button viewButton ;

		private OrderViewHolder(TextView text, CheckBox checkbox,Button nav,Button view){
			this.checkBox = checkbox;
			this.textView = text;
			this.navButton = nav ;
			this.viewButton = view ;
		}

		/**
		 * @return the checkBox
		 */
		public CheckBox getCheckBox() {
			return checkBox;
		}

		/**
		 * @return the textView
		 */
		public TextView getTextView() {
			return textView;
		}
		public Button getNavButton(){
			return navButton ;
		}
		public Button getViewButton(){
			return viewButton ;
		}
	}
}
