/*
 * Fills a list or spinner with protocols, each shown as an online-state icon and a localized
 * protocol name. getView hands off to getDropDownView, so the closed spinner and its dropdown draw
 * rows the same way. For each row it asks the CommunicatorKernel singleton for the protocol's
 * details and builds a Status to pick the icon.
 */
package com.callenia.tokonda.android.communicator.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.communicator.CommunicatorKernel;
import com.callenia.tokonda.android.communicator.utils.Converters;
import com.callenia.tokonda.android.service.entities.Protocol;
import com.callenia.tokonda.android.service.entities.ProtocolDetails;
import com.callenia.tokonda.android.service.entities.State;
import com.callenia.tokonda.android.service.entities.Status;

import java.util.List;

public class ProtocolAdapter
    extends ArrayAdapter<Protocol> {

    private Context context;
    private List<Protocol> values;

    public ProtocolAdapter(Context context, List<Protocol> values) {
        super(context, R.layout.communicator_generic_list_item, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return this.getDropDownView(position, convertView, parent);
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.communicator_generic_list_item, null);
        }
        // The kernel is looked up again for every row through getInstance(context).
        final CommunicatorKernel kernel = CommunicatorKernel.getInstance(context);
        final Protocol p = values.get(position);

        if (p != null) {
            ProtocolDetails pd = kernel.getProtocolDetails(p);
            ImageView im = (ImageView) v.findViewById(R.id.contact_list_item_state_icon);
            // The Status is always ONLINE, built for the protocol taken from the details, so each
            // protocol shows its online icon whatever the account's real state.
            Status s = new Status(State.ONLINE, pd.getProtocol());
            im.setImageDrawable(context.getResources().getDrawable(s.getStatusIconDrawableId()));
            TextView tv = (TextView) v.findViewById(R.id.contact_list_item_displayName);
            // The label comes from Converters.resourceFromProtocol, which falls back to the common
            // string for protocols it has no case for.
            tv.setText(context.getResources().getString(Converters.resourceFromProtocol(p)));
        }
        
        
        return v;
    }
}
