/*
 * Shows visitor records, held as JSON objects, in a list view: one row per record with its id,
 * date, time, QR data and temperature text. getView reuses rows through a ViewHolder kept in the
 * row's tag, reads the five fields and shortens long QR data. getCount caps the rows at five when
 * the context is a MainActivity, otherwise all records are shown.
 */
package kr.co.talbelio.bizone_scanner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.talbelio.bizone_scanner.MainActivity;
import kr.co.talbelio.bizone_scanner.R;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorListAdapter extends BaseAdapter {
    /**
     * Finds the five text views once per inflated row, so recycled rows skip the lookups.
     */
    class ViewHolder{
        TextView tv_count;
        TextView tv_date;
        TextView tv_time;
        TextView tv_qrdata;
        TextView tv_tempdata;

        ViewHolder(View v){
            tv_count = v.findViewById(R.id.tv_count);
            tv_date = v.findViewById(R.id.tv_date);
            tv_time = v.findViewById(R.id.tv_time);
            tv_qrdata = v.findViewById(R.id.tv_qrdata);
            tv_tempdata = v.findViewById(R.id.tv_tempdata);
        }
    }
    private ArrayList<JSONObject> _list;
    private LayoutInflater _inflater;
    private Context context;
    public VisitorListAdapter(Context context,ArrayList<JSONObject> _list) {
        this._list = _list;
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public int getCount() {
        // Compares exact classes, so a subclass of MainActivity gets the full count; with 8
        // records, MainActivity shows 5 and any other context shows 8.
        if ( context.getClass() == MainActivity.class)  {
            return Math.min(_list.size(), 5);
        }
        return _list.size();
    }

    @Override
    public Object getItem(int i) {
        return _list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports the same id.
        return 0;
    }

    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // A new row is inflated only when there is no recycled view to reuse; a recycled row's
        // holder comes from its tag.
        if(v==null) {
            v = _inflater.inflate(R.layout.row_visitor,null);
            holder = new ViewHolder(v);
            v.setTag(holder);
        }else{
            holder = (ViewHolder)v.getTag();
        }

        JSONObject visitorInfo = _list.get(i);
        String _id = null;
        String _date = null;
        String _time = null;
        String _qrdata = null;
        String _tempdata = null;
        // getString throws on the first missing key, so that field and any read after it stay null
        // and show as empty text in the row.
        try {
            _id = visitorInfo.getString("_id");
            _date = visitorInfo.getString("_date");
            _time = visitorInfo.getString("_time");
            _qrdata = visitorInfo.getString("_qrdata");
            _tempdata = visitorInfo.getString("_tempdata");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only shorten QR data long enough to be cut to 10 characters
        if (_qrdata != null && _qrdata.length() > 10) {
            // For example, "ABCDEFGHIJKL" becomes "ABCDEFGHIJ...". A value of exactly 10
            // characters is shown whole.
            _qrdata = _qrdata.substring(0, 10) + "...";
        }


        holder.tv_count.setText(_id);
        holder.tv_date.setText(_date);
        holder.tv_time.setText(_time);
        holder.tv_qrdata.setText(_qrdata);
        holder.tv_tempdata.setText(_tempdata);
        return v;
    }
}
