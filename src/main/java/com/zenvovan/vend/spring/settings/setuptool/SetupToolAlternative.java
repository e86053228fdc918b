/*
 * On create it builds the group entries from getGroupListAll and shows the MDB coin and note
 * values. It then wires three buttons: test ships each slot in a range, query asks for one slot's
 * status, and reset resets the selected group. Results arrive as events. The listener is
 * registered only between onResume and onPause and writes into result on the UI thread.
 */
package com.zenvovan.vend.spring.settings.setuptool;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tallanor.springboard.TcnUtils;
import com.tallanor.springboard.control.GroupInfo;
import com.tallanor.springboard.control.TcnShareUseData;
import com.tallanor.springboard.control.TcnVendIF;
import com.tallanor.springboard.control.VendEventInfo;
import com.zenvovan.vend.spring.R;
import com.zenvovan.vend.spring.function.TcnFunction;
import com.zenvovan.vend.spring.function.helper.CrashReporter;
import com.zenvovan.vend.spring.settings.setuptool.ui.GropInfoBack;
import com.zenvovan.vend.spring.settings.setuptool.ui.MdbInfoBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The operator's tool for the boards: pick a board group, test slots, query a slot's status,
 * reset a board, and see the MDB cash settings. Each result is shown as the SDK's events report it.
 */
public class SetupToolAlternative extends TcnFunction {

	private static final String TAG = "SetupToolAlternative";

	/**
	 * Filled in the same order as the spinner's texts, so spinner position i refers to
	 * groups.get(i).
	 */
	private final List<GropInfoBack> groups = new ArrayList<GropInfoBack>();

	Spinner group_list;

	EditText slot_start, slot_end;

	TextView result;

	private final VendListener m_vendListener = new VendListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter("/mnt/sdcard/", this));
		setContentView(R.layout.activity_setup_tool);

		setToolbar(R.string.setup_tool);

		group_list = (Spinner) findViewById(R.id.group_list);
		slot_start = (EditText) findViewById(R.id.slot_start);
		slot_end = (EditText) findViewById(R.id.slot_end);
		result = (TextView) findViewById(R.id.result);

		List<String> texts = new ArrayList<String>();
		List<GroupInfo> groupList = TcnVendIF.getInstance().getGroupListAll();
		if (groupList != null) {
			for (GroupInfo info : groupList) {
				GropInfoBack group = new GropInfoBack();
				// Reset uses only the ID. The board group number is stored but not read in this
				// screen.
				group.setID(info.getID());
				group.setGrpID(info.getBoardGrpNo());
				group.setShowText(getString(R.string.setup_group, info.getSerGrpNo(), info.getBoardGrpNo()));
				groups.add(group);
				texts.add(group.getShowText());
			}
		}
		group_list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, texts));

		// Each bean is built from the open setting and the pre-storage amount, and the text shows
		// its getSingleValue and getCount.
		MdbInfoBean coin = new MdbInfoBean(TcnShareUseData.getInstance().getCoinOpenSet(),
				TcnVendIF.getInstance().getMoneyCoinPreStorage().intValue());
		MdbInfoBean paper = new MdbInfoBean(TcnShareUseData.getInstance().getPaperOpenSet(),
				TcnVendIF.getInstance().getMoneyPaperPreStorage().intValue());
		((TextView) findViewById(R.id.mdb_info)).setText(getString(R.string.setup_mdb_info,
				coin.getSingleValue(), coin.getCount(), paper.getSingleValue(), paper.getCount()));

		findViewById(R.id.test_slot).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String start = slot_start.getText().toString();
				String end = slot_end.getText().toString();
				// An empty end tests only the start slot: start 5 with no end gives one
				// reqShipTest(5). Start 3 and end 6 gives 3, 4, 5 and 6. Start 6 and end 3 sends
				// nothing.
				if (TextUtils.isEmpty(end)) {
					end = start;
				}
				// The check short-circuits: if start is refused, end is not checked.
				if (!isSlotNo(start) || !isSlotNo(end)) {
					return;
				}
				for (int slot = TcnUtils.parseInt(start); slot <= TcnUtils.parseInt(end); slot++) {
					TcnVendIF.getInstance().reqShipTest(slot);
				}
				// Logged even when the range is empty, with the text as it was typed.
				TcnVendIF.getInstance().LoggerInfoForce(TAG, "reqShipTest " + start + "-" + end);
			}
		});

		findViewById(R.id.query_slot).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the start field is used; the end field is ignored here.
				String slot = slot_start.getText().toString();
				if (isSlotNo(slot)) {
					TcnVendIF.getInstance().reqQuerySlotStatus(TcnUtils.parseInt(slot));
				}
			}
		});

		findViewById(R.id.reset_board).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty spinner gives position -1, and the bounds check then skips the reset.
				int position = group_list.getSelectedItemPosition();
				if (position >= 0 && position < groups.size()) {
					// Passes the group's ID, not its board group number.
					TcnVendIF.getInstance().reqReset(groups.get(position).getID());
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		TcnVendIF.getInstance().registerListener(m_vendListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TcnVendIF.getInstance().unregisterListener(m_vendListener);
	}

	/** A slot number is digits only (TcnVendIF.isDigital); anything else is refused on screen. */
	private boolean isSlotNo(String text) {
		if (TcnVendIF.getInstance().isDigital(text)) {
			return true;
		}
		// Writing the refusal here means each caller reports a bad slot number just by calling the
		// check.
		result.setText(R.string.setup_invalid_slot);
		return false;
	}

	private class VendListener implements TcnVendIF.VendEventListener {
		@Override
		public void VendEvent(final VendEventInfo cEventInfo) {
			// the door reports (371) come with every status poll: they would overwrite the answer
			if (null == cEventInfo || 371 == cEventInfo.m_iEventID) {
				return;
			}
			// result is a view, so the update is posted to the UI thread. cEventInfo is final so
			// the Runnable can read it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The event's text is shown when it has any. Otherwise the event ID and its
					// first three parameters are shown.
					if (!TextUtils.isEmpty(cEventInfo.m_lParam4)) {
						result.setText(cEventInfo.m_lParam4);
					} else {
						result.setText(getString(R.string.setup_event, cEventInfo.m_iEventID,
								cEventInfo.m_lParam1, cEventInfo.m_lParam2, cEventInfo.m_lParam3));
					}
				}
			});
		}
	}
}
