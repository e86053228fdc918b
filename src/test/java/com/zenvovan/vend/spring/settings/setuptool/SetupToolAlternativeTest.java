package com.zenvovan.vend.spring.settings.setuptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import android_serialport_api.SerialPort;

import com.tallanor.springboard.control.TcnShareUseData;
import com.tallanor.springboard.control.TcnVendIF;
import com.tallanor.springboard.drive.DriveBoardStandIn;
import com.zenvovan.vend.spring.R;
import com.zenvovan.vend.spring.settings.settingmenu.SettingMenuAdmin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * The setup tool, opened from the admin menu on a started, unlicensed engine with the drive board
 * stand-in on the first port.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupToolAlternativeTest {

	@Test
	public void listsGroupsRefusesBadSlotsShipsNothingAndResetsTheBoard() throws Exception {
		TcnVendIF.getInstance().init(RuntimeEnvironment.getApplication());
		DriveBoardStandIn board = new DriveBoardStandIn(60, 0);
		SerialPort.attach(TcnShareUseData.getInstance().getBoardSerPortFirst(), board);
		TcnVendIF.getInstance().startWorkThread();
		// Gives the work thread 500 ms to open the port and begin polling before the screens are
		// built.
		runClock(500);

		SettingMenuAdmin admin = Robolectric.buildActivity(SettingMenuAdmin.class).setup().get();
		admin.setuptool(null);
		Intent intent = shadowOf(admin).getNextStartedActivity();
		SetupToolAlternative tool = Robolectric.buildActivity(SetupToolAlternative.class, intent).setup().get();

		Spinner groups = tool.findViewById(R.id.group_list);
		// One board on one port gives one group entry.
		assertEquals(1, groups.getCount());
		assertEquals("Port 1, board 0", groups.getItemAtPosition(0));

		EditText slot = tool.findViewById(R.id.slot_start);
		TextView result = tool.findViewById(R.id.result);
		// "abc" is not a number, so the tool writes the error into the result view.
		slot.setText("abc");
		tool.findViewById(R.id.test_slot).performClick();
		assertEquals("Invalid slot number!", result.getText().toString());

		// unlicensed: the test of slot 3 sends no ship frame (0x40) to the board and reports nothing
		result.setText("");
		slot.setText("3");
		tool.findViewById(R.id.test_slot).performClick();
		runClock(1500);
		for (byte[] frame : board.frames()) {
			assertNotEquals(0x40, frame[2]);
		}
		assertEquals("", result.getText().toString());

		// The frame count before the click makes frames.get(sent) the first frame sent after it,
		// whose byte 2 must be 0x30.
		int sent = board.frames().size();
		tool.findViewById(R.id.reset_board).performClick();
		// Waits up to 300 × 10 ms for any text in the result view.
		for (int i = 0; i < 300 && result.getText().length() == 0; i++) {
			runClock(10);
		}
		List<byte[]> frames = board.frames();
		assertEquals(0x30, frames.get(sent)[2]);
		assertEquals("Normal", result.getText().toString());
		// the door reports of the next status polls leave the answer in place
		runClock(2500);
		assertEquals("Normal", result.getText().toString());
		TcnVendIF.getInstance().stopWorkThread();
	}

	/** Lets the engine's threads and delayed messages run. */
	private static void runClock(long millis) throws Exception {
		for (long t = 0; t < millis; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}
}
