/*
 * Lists a fixed set of server hosts. When one is tapped, it writes that host into the RTMP host
 * setting, keeping any port already stored, then restarts the engine and closes the screen. The
 * list is rebuilt on each onCreateView, and the click handler reads from the same servers list the
 * adapter shows, so tapped positions match list entries.
 */
package com.zalrebex.runo.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.runo.R;
import com.zalrebex.runo.RunoEngine;
import com.zalrebex.runo.adapter.ServersListAdapter;
import com.zalrebex.runo.model.ServerItem;
import com.zalrebex.runo.screens.ScreenFragment;

import java.util.ArrayList;

public class ServerListFragment extends ScreenFragment {

	private static final String TAG = ServerListFragment.class.getCanonicalName();
	private ListView serverList;
	private ServersListAdapter serversAdapter;
	private ArrayList<ServerItem> servers;
	private ServerItem server;

	public ServerListFragment() {
		this.setScreenName(TAG);
		this.setScreenCategory(FragmentCategory.ABOUT_T);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.server_list_fragment, container, false);

		serverList = (ListView) v.findViewById(R.id.server_list);
		serversAdapter = new ServersListAdapter(getActivity());
		serverList.setAdapter(serversAdapter);
		servers = new ArrayList<ServerItem>();
		// Each host becomes one ServerItem in array order, so a list position equals the index in
		// this array.
		String[] defaultHosts = {"127.0.0.1","192.168.0.135","zms-us1.media-relay.example","vzgo.media-relay.example","smstest.media-relay.example",
				"video-hub.example","zvc7.media-relay.example","zvx1.call-app.example","203.0.113.12","203.0.113.1","203.0.113.2","203.0.113.22","203.0.113.23","203.0.113.154",
				"203.0.113.132","aws0.media-relay.example","aws.media-relay.example","aws1.media-relay.example","aws2.media-relay.example","aws3.media-relay.example"
				,"aws4.media-relay.example","aws5.media-relay.example","aws6.media-relay.example","aws7.media-relay.example","aws8.media-relay.example","aws9.media-relay.example","aws10.media-relay.example"};

		for (String host : defaultHosts) {
			server = new ServerItem();
			server.setHost(host);
			servers.add(server);
		}

		// notifyDataSetChanged redraws the list with the new items.
		serversAdapter.update(servers);
		serversAdapter.notifyDataSetChanged();

		serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// the setting is "host:port" (HTTP on port, signalling on the next): a bare host keeps the current port
				String current = getConfigurationService().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", "");
				// For a stored "old.example:5000" the suffix is ":5000", colon included, and
				// picking "aws1.media-relay.example" then stores "aws1.media-relay.example:5000";
				// a value with no colon gives an empty suffix, so the bare host is saved.
				String port = current.contains(":") ? current.substring(current.lastIndexOf(':')) : "";
				getConfigurationService().putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", servers.get(position).getHost() + port, true);
				// The engine is stopped and started only after the new setting has been written.
				RunoEngine.getInstance().stop();
				RunoEngine.getInstance().start();
				closeScreen();
			}
		});

		return v;
	}
}
