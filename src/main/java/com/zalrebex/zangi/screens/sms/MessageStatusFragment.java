/*
 * Lists the seen and delivery statuses of one message. onCreateView reads the message id from the
 * host activity's intent, calls loadStatuses, and registers a receiver that reloads on the group
 * status-change broadcast for the same id; onDestroyView unregisters it. loadStatuses queries both
 * status kinds on the app executor. It builds one list with a StatusHeader before each non-empty
 * group, seen first, and hands it to the adapter on the main looper.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.elloapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.adapter.MessageStatusAdapter;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.services.impl.ChatDatabase;

import java.util.ArrayList;
import java.util.List;

public class MessageStatusFragment extends Fragment {
    private MessageStatusAdapter adapter;
    private BroadcastReceiver receiver = null;
    private String msgId;

    /**
     * Marks where a status group begins in the mixed list of headers and MessageStatusInfo rows
     * given to the adapter.
     */
    public class StatusHeader {
        int status;

        StatusHeader(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    private void loadStatuses(String msgId) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ChatDatabase db = NotificationHelper.getInstance().getChatDatabase();
                List<MessageStatusInfo> deliveryResult = db.getMessageStatuses(msgId, MessageStatus.delivery.getValue());
                List<MessageStatusInfo> seenResult = NotificationHelper.getInstance().getChatDatabase().getMessageStatuses(msgId, MessageStatus.seen.getValue());
                // For example, 2 seen rows and no delivery rows give [header(seen), row, row].
                // When both queries are empty, an empty list reaches the adapter.
                List<Object> result = new ArrayList<>();

                if (seenResult != null && !seenResult.isEmpty()) {
                    result.add(new StatusHeader(MessageStatus.seen.getValue()));
                    result.addAll(seenResult);
                }

                if (deliveryResult != null && !deliveryResult.isEmpty()) {
                    result.add(new StatusHeader(MessageStatus.delivery.getValue()));
                    result.addAll(deliveryResult);
                }

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each reload replaces the whole adapter list, so the newest finished
                        // query wins.
                        adapter.setItems(result);
                    }
                });

            }
        };
        MainApplication.Companion.getExecutor().execute(runnable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_msg_status_info_layout, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        adapter = new MessageStatusAdapter(getContext());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The host intent must carry extras; getExtras() is dereferenced directly.
        msgId = getActivity().getIntent().getExtras().getString("com.zalrebex.elloapp.msg_id");
        loadStatuses(msgId);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String eventMsgId = intent.getStringExtra("com.zalrebex.elloapp.msg_id");
                // Broadcasts for other messages are ignored.
                if (msgId.equals(eventMsgId)) {
                    loadStatuses(eventMsgId);
                }
            }
        };

        getActivity().registerReceiver(receiver, new IntentFilter("com.zalrebex.elloapp.GROUP_MSG_STATUS_CHANGE"));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so each created view registers once and
        // unregisters once.
        getActivity().unregisterReceiver(receiver);
    }
}
