/*
 * Backs a contact list that can be filtered and sorted, and draws each row as a state icon next to
 * a display name. Two lists work together: values holds the rows now shown, and originalValues
 * holds a full copy that is made the first time a filter runs. ContactFilter narrows values to a
 * subset of originalValues by prefix. add, clear and sort keep both lists in step, so that an
 * empty filter brings back every contact. Changes that touch both lists synchronize on mLock.
 */
package com.callenia.tokonda.android.communicator.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.service.entities.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactAdapter
    extends ArrayAdapter<Contact> {
    /**
     * Rows are read from this list. After a filter runs it is replaced by the filter's result
     * list, so it may no longer be the list passed to the constructor.
     */
    protected ArrayList<Contact> values;
    protected Context context;

    // A copy of the original values, used for the filter cache and restore functionality
    private ArrayList<Contact> originalValues;
    // Lock used for filter tracking
    private final Object mLock = new Object();
    // For filter
    private ContactFilter mFilter;
    private static final String TAG = "ContactAdapter";

    /**
     * The list is cast to ArrayList, so callers must pass an ArrayList or a ClassCastException is
     * thrown.
     */
    public ContactAdapter(Context context, List<Contact> values) {
        super(context, R.layout.communicator_contact_list_item, values);
        this.context = context;
        this.values = (ArrayList<Contact>) values;
    }

    /**
     * The new adapter shares the source's context and the very same values list object, so changes
     * through either adapter show in both. Filter state is not carried over.
     */
    public ContactAdapter(ContactAdapter adapter) {
        super(adapter.context, R.layout.communicator_contact_list_item, adapter.values);
        this.context = adapter.context;
        this.values = adapter.values;
    }

    @Override
    public void add(Contact c) {
        synchronized (mLock) {
            this.values.add(c);
            // a contact added while a filter is on also goes into the unfiltered copy
            if (originalValues != null && originalValues != values) {
                originalValues.add(c);
            }
        }
        // Listeners are notified after the lock is released, so the list redraws with the new row.
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A recycled convertView is reused. A row is inflated only when none is offered, and
        // without a parent, so the layout params of the XML root are not applied.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.communicator_contact_list_item, null);
        }

        ImageView stateIcon = (ImageView) v
            .findViewById(R.id.contact_list_item_state_icon);
        TextView displayName = (TextView) v
            .findViewById(R.id.contact_list_item_displayName);

        final Contact c = values.get(position);

        // The row's tag holds its Contact, so the contact can be read back from the view.
        v.setTag(c);
        
        // A null entry is still tagged but its icon and name are not set.
        if (c != null) {
            stateIcon.setImageResource(c.getHighestState().getStatusIconDrawableId());
            displayName.setText(c.getDisplayName());
        }

        return v;
    }
    
    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return values != null ? values.size()  :0;
    }
    
    @Override
    public Contact getItem(int position) {
        return values.get(position);
    }
    
    @Override
    public int getPosition(Contact item) {
        return values.indexOf(item);
    }

    /**
     * The id is just the position, so ids shift whenever the list is filtered or sorted.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * One filter instance is created lazily and then reused.
     */
    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ContactFilter();
        }
        return mFilter;
    }
    
    /**
     * Clears the base adapter's list and then, under mLock, both the visible list and the full
     * copy, so a later empty filter does not bring old entries back.
     */
    @Override
    public void clear() {
        super.clear();
        synchronized (mLock) {
            if (values != null) {
                values.clear();
            }
            if (originalValues != null) {
                originalValues.clear();
            }
        }
    }
    
    /**
     * The base list, the visible list and the full copy (if present) are all sorted with the same
     * comparator, so filtered and restored views share one order.
     */
    @Override
    public void sort(Comparator<? super Contact> comp) {
        super.sort(comp);
        Collections.sort(values, comp);
        if (originalValues != null) {
            Collections.sort(originalValues, comp);
        }
    }
    
    /**
     * <p>A filter that constrains the content of the adapter with a prefix.
     * Each contact whose name, or any word of its name, does not start with
     * the supplied prefix is removed from the list.</p>
     */
    public class ContactFilter extends Filter {
        /**
         * Every pass filters the snapshot taken on the first call, never the current filtered
         * list, so a shorter prefix brings contacts back. A null or empty prefix returns the
         * snapshot object itself rather than a copy.
         */
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            // Initiate our results object
            FilterResults results = new FilterResults();
    
            // On first filtering, keep a copy of all items
            if (originalValues == null) {
                synchronized (mLock) {
                    // Create list copy not to modify original values list
                    originalValues = new ArrayList<Contact>(values);
                }
            }
            
            if (prefix == null || prefix.length() == 0) {
                synchronized (mLock) {
                    results.count = originalValues.size();
                    results.values = originalValues;
                }
            } else {
                // Both sides are lowercased, so matching ignores case. For example, prefix "jo"
                // keeps "John Smith" because the whole name matches, and keeps "Anna Jones"
                // through the word "jones". It drops "Bojo", because neither "bojo" nor its only
                // word starts with "jo".
                String prefixString = prefix.toString().toLowerCase();
                
                ArrayList<Contact> items = originalValues;
                final int count = items.size();
                
                ArrayList<Contact> newItems = new ArrayList<Contact>();
                
                // Accept contacts whose name starts with filter string
                // Also accept contacts with any word of the name 
                // starting with filter string 
                for (int i = 0; i < count; i++) {
                    Contact con = items.get(i);
                    final String contactName = con.getDisplayName().toLowerCase();
                    if (!contactName.startsWith(prefixString)) {
                        // Names are split on single spaces only, so words joined by tabs or other
                        // whitespace count as one word.
                        final String[] words = contactName.split(" ");
                        final int wordCount = words.length;
                        for (int j = 0; j < wordCount; j++) {
                            if (words[j].startsWith(prefixString)) {
                                newItems.add(con);
                                break;
                            }
                        }
                    } else {
                        newItems.add(con);
                    }
                }

                results.count = newItems.size();
                results.values = newItems;
            }
    
            return results;
        }
    
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The visible list becomes the result list. After an empty prefix that list is
            // originalValues itself, which is why add checks originalValues != values before
            // adding a second time. Any rows trigger a change notice; zero rows invalidate the
            // data set.
            values = (ArrayList<Contact>) results.values;
            if (results.count > 0) {
                ContactAdapter.this.notifyDataSetChanged();
            } else {
                ContactAdapter.this.notifyDataSetInvalidated();
            }
        }
    }

}
