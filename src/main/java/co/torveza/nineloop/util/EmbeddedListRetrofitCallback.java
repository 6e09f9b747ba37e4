/*
 * A Retrofit callback that writes each response into a caller-owned list in place, then tells
 * whichever adapters and listener are set that the data changed. The constructor receives the same
 * list the adapter shows, so the contents are replaced rather than the reference, and this is what
 * lets the adapter see the new rows. An EmbeddedObject body is unwrapped to its inner list; any
 * other body is cast to a list directly.
 */
package co.torveza.nineloop.util;

import android.support.v7.widget.RecyclerView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;

import co.torveza.nineloop.domain.EmbeddedObject;
import co.torveza.nineloop.listener.EmbeddedListRetrofitListener;

import java.util.List;

import lombok.NonNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback is used raw, so this class fits any Call type; T is never checked at run time.
 */
public class EmbeddedListRetrofitCallback<T> implements Callback {
    @NonNull
    List<T> list;

    /**
     * Any mix of the three adapter kinds may be set, and each non-null one is notified.
     */
    RecyclerView.Adapter adapter;
    BaseAdapter baseAdapter;
    BaseExpandableListAdapter baseExpandableListAdapter;

    /**
     * onLoad runs after the list is refilled and before any adapter is notified.
     */
    EmbeddedListRetrofitListener listener;

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    public void setBaseAdapter(BaseAdapter baseAdapter) {
        this.baseAdapter = baseAdapter;
    }

    public void setBaseExpandableListAdapter(BaseExpandableListAdapter baseExpandableListAdapter) {
        this.baseExpandableListAdapter = baseExpandableListAdapter;
    }

    /**
     * A null list throws NullPointerException, so the field never holds null.
     */
    public void setList(@NonNull List<T> list) {
        if (list == null) {
            throw new NullPointerException("list");
        }
        this.list = list;
    }

    public void setListener(EmbeddedListRetrofitListener listener) {
        this.listener = listener;
    }

    public EmbeddedListRetrofitCallback(@NonNull List<T> list) {
        if (list == null) {
            throw new NullPointerException("list");
        }
        this.list = list;
    }

    @Override
    public void onResponse(Call call, Response response) {
        List<T> dataList = null;
        Object body = response.body();

        if (body instanceof EmbeddedObject) {
            dataList = ((EmbeddedObject) body).get_embedded().getList();
        } else {
            // A body that is not a List throws ClassCastException here; the element type is not
            // checked.
            dataList = (List<T>) body;
        }

        // An error answer has no body: the list keeps its data.
        if (dataList != null) {
            // The list is cleared even when the new data is empty, so 5 old rows and 0 new rows
            // leave 0.
            list.clear();	// 기존 데이터를 clear한다.

            if (dataList.size() > 0) {
                // 새로 받아온 데이터가 있으면 데이터를 추가한다.
                list.addAll(dataList);
            }

            if (listener != null) {
                listener.onLoad();
            }

            // adapter에 데이터가 변경됬음을 알린다.
            if (adapter != null)
                adapter.notifyDataSetChanged();

            if (baseAdapter != null)
                baseAdapter.notifyDataSetChanged();

            if (baseExpandableListAdapter != null)
                baseExpandableListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        t.printStackTrace();
    }
}
