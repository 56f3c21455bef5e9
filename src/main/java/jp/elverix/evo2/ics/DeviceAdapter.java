/*
 * Feeds DeviceData entries to a list view, showing each entry's text and address in the two text
 * views of an inflated row layout. Rows are recycled: a new row gets a ViewHolder stored as its
 * tag, and a reused row reads that holder back. This way findViewById runs only once per created
 * row.
 */
package jp.elverix.evo2.ics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class DeviceAdapter extends ArrayAdapter<DeviceData> {

    private LayoutInflater inflater;

    class ViewHolder {
        TextView textTitle;
        TextView textAddress;
    }

    public DeviceAdapter(Context context, List<DeviceData> objects) {
        super(context, 0, objects);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_list_item, parent, false);
            holder = new ViewHolder();
            holder.textTitle = (TextView) convertView.findViewById(R.id.textTitle);
            holder.textAddress = (TextView) convertView.findViewById(R.id.textAdress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Fills the row from the item at this position, overwriting whatever a recycled row showed
        // before.
        DeviceData item = getItem(position);
        holder.textTitle.setText(item.text);
        holder.textAddress.setText(item.address);

        return convertView;
    }
}
