/*
 * Binds each finished consultation to a recycled history row: doctor name and rpps, end date and
 * time, avatar, and prescription and notes buttons shown only when the reservation has them. Both
 * buttons share the listener passed in and carry their row position under R.id.key_position, which
 * the listener uses to find the reservation.
 */
package com.bralalia.telemedecine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.bralalia.patientapp.R;
import com.bralalia.telemedecine.model.Reservation;
import com.bralalia.telemedecine.network.RequestQueues;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ConsultationAdapter extends BaseAdapter {
	private Context context;
	
	private LayoutInflater inflater;
	private View.OnClickListener clickListener;
	private ArrayList<Reservation> consultations;
	
	public ConsultationAdapter(Context context, ArrayList<Reservation> reservations, View.OnClickListener itemClickListener) {
		this.context = context;
		this.consultations = reservations;
		this.clickListener = itemClickListener;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return consultations.size();
	}

	@Override
	public Object getItem(int position) {
		return consultations.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so ids are stable only while the list isn't changed.
		return position;
	}

	/**
	 * Caches a row's views in the row tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		private NetworkImageView avatar;
		private TextView doctorName;
		private TextView rpps;
		private TextView date;
		private Button prescriptionButton;
		private Button notesButton;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if (convertView == null) {
			// Inflated without a parent, so the layout params on the row's root in the XML don't
			// apply.
			convertView = inflater.inflate(R.layout.item_history, null);
			holder = new ViewHolder();
			
			holder.avatar = (NetworkImageView) convertView.findViewById(R.id.avatar);
			holder.doctorName = (TextView) convertView.findViewById(R.id.doctorName);
			holder.rpps = (TextView) convertView.findViewById(R.id.rpps);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.prescriptionButton = (Button) convertView.findViewById(R.id.prescription);
			// The listener is set once per new row; rebinding only updates the position tags
			// below.
			holder.prescriptionButton.setOnClickListener(clickListener);
			holder.notesButton = (Button) convertView.findViewById(R.id.notes);
			holder.notesButton.setOnClickListener(clickListener);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Recycled rows must point at the row they now show
		holder.prescriptionButton.setTag(R.id.key_position, position);
		holder.notesButton.setTag(R.id.key_position, position);
		
		Reservation reservation = consultations.get(position);
		// reservation.doctor and endedOn must be non-null for every row, or binding fails.
		holder.doctorName.setText(context.getResources().getString(R.string.resumeConsultationDr, reservation.doctor.name));

		// New formatters per row use the default locale and time zone; 9:05 in the morning shows
		// as "09:05".
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		String shortTime = timeFormat.format(reservation.endedOn);
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		String shortDate = dateFormat.format(reservation.endedOn);
		
		holder.rpps.setText(context.getResources().getString(R.string.rpps, reservation.doctor.rpps));
		holder.date.setText(context.getResources().getString(R.string.consultationDateTime, shortDate, shortTime));

		// Volley's NetworkImageView loads the URL through the shared ImageLoader; setting the URL
		// on each bind switches a recycled row to this doctor's picture.
		ImageLoader imageLoader = RequestQueues.getInstance(context).getImageLoader();
		holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
		holder.avatar.setImageUrl(reservation.doctor.imageUrl, imageLoader);
		
		// Both visibility states are set each time because a recycled row keeps the last row's
		// setting; INVISIBLE keeps the button's space.
		if (reservation.hasDoctorNotes) {
			holder.notesButton.setVisibility(View.VISIBLE);
		} else {
			holder.notesButton.setVisibility(View.INVISIBLE);
		}
		
		if (reservation.hasPrescription) {
			holder.prescriptionButton.setVisibility(View.VISIBLE);
		} else {
			holder.prescriptionButton.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}

}
