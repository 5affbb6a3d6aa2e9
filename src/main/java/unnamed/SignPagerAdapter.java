/*
 * Builds both pages in the constructor: each is a ListView over its own RecordAdapter, made once
 * and then added to or removed from the ViewPager as it is shown or destroyed. Records are set per
 * page by reference and show only after refreshPages notifies both adapters. The page count comes
 * from titles, but instantiateItem indexes the two built pages, so titles may hold at most two
 * entries.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDSignSingleDetailActivity;
import com.garvavan.teamwork.entity.QDSignModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Two pages of sign-in records: the user's own (page 0) and those reported to the user (page 1).
 * A tap opens the record's detail.
 */
public class SignPagerAdapter extends PagerAdapter {
    public Context context;
    public String[] titles;
    public RecordAdapter[] adapters;
    public ListView[] pages;

    public SignPagerAdapter(Context context, String[] titles) {
        this.context = context;
        this.titles = titles;
        // false hides the signer's name on page 0, the user's own records; true shows it on page
        // 1, the reported records.
        adapters = new RecordAdapter[]{new RecordAdapter(false), new RecordAdapter(true)};
        pages = new ListView[2];
        for (int i = 0; i < 2; i++) {
            // A final copy for each iteration, so each page's click listener reads that page's
            // adapter.
            final RecordAdapter adapter = adapters[i];
            pages[i] = new ListView(context);
            pages[i].setAdapter(adapter);
            pages[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(SignPagerAdapter.this.context, QDSignSingleDetailActivity.class);
                    // Reads the record from the adapter's current list, so it follows later
                    // setSelfRecords or setReportRecords calls, and passes its id as the "signId"
                    // extra.
                    intent.putExtra("signId", adapter.records.get(position).getId());
                    SignPagerAdapter.this.context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Replaces the list without notifying; call refreshPages afterwards to show it.
     */
    public void setSelfRecords(List<QDSignModel.ListBean> records) {
        adapters[0].records = records;
    }

    public void setReportRecords(List<QDSignModel.ListBean> records) {
        adapters[1].records = records;
    }

    /**
     * Both pages are notified, even when only one list changed.
     */
    public void refreshPages() {
        adapters[0].notifyDataSetChanged();
        adapters[1].notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Adds the page built in the constructor instead of inflating a new one; it must have been
        // removed by destroyItem before it is added again, since a view can have only one parent.
        container.addView(pages[position]);
        return pages[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object returned by instantiateItem is the page view itself.
        return view == object;
    }

    /**
     * Rows of one page; reported records also show who signed.
     */
    public class RecordAdapter extends BaseAdapter {
        public boolean showName;
        /**
         * Empty until set, so a page shows no rows rather than failing.
         */
        public List<QDSignModel.ListBean> records = new ArrayList<>();

        public RecordAdapter(boolean showName) {
            this.showName = showName;
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public QDSignModel.ListBean getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated with no parent; recycled rows skip this and are only rebound below.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_sign_record, null);
            }
            QDSignModel.ListBean record = records.get(position);
            TextView nameView = (TextView) convertView.findViewById(R.id.tv_name);
            nameView.setVisibility(showName ? View.VISIBLE : View.GONE);
            // The name is set even when hidden, so a recycled row holds no stale name.
            nameView.setText(record.getUserName());
            // create_time is in seconds
            ((TextView) convertView.findViewById(R.id.tv_time)).setText(DateFormatUtil.format(record.getCreateTime() * 1000L, "yyyy-MM-dd HH:mm"));
            ((TextView) convertView.findViewById(R.id.tv_address)).setText(record.getArea());
            ((TextView) convertView.findViewById(R.id.tv_content)).setText(record.getNote());
            return convertView;
        }
    }
}
