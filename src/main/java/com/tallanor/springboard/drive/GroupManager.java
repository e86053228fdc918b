/*
 * Keeps one shared list of board groups and maps global slot numbers onto them. configure rebuilds
 * the list from up to four series, each a board type and a "|"-separated list of group digits.
 * Every group gets an ID and a maximum slot number stacked on the series before it, and addGroups
 * appends more groups the same way. The lookups scan the list in insertion order, so the first
 * match wins and "next group" means the next list entry. configure clears the list in place, so
 * every caller of getInstance sees the same list.
 */
package com.tallanor.springboard.drive;

import com.tallanor.springboard.BoardConfig;
import com.tallanor.springboard.TcnUtils;
import com.tallanor.springboard.control.GroupInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 板子组管理类
 */
public class GroupManager {

	/**
	 * Created lazily by the synchronized getInstance, so only one instance is built even when
	 * threads race on the first call.
	 */
	private static GroupManager	mInstance	= null;
	// 0-9
	private static final String[]	mDigitArray			= { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
	// 1-9
	private static final String[]	mDigitArray2			= { "1", "2", "3", "4", "5", "6", "7", "8", "9" };
	// 板子组信息列表
	private volatile List< GroupInfo > mGroupList = new ArrayList< GroupInfo >();

	/* 0-9 */
	private int decodeDigit( final byte digit ) {
		// Maps byte values 0 to 9 to the same int and any other value to -1; findNextGroup
		// compares the result with board group numbers.
		int ret = -1;
		if ( digit == 0 ) {
			ret = 0;
		} else if ( digit == 1 ) {
			ret = 1;
		} else if ( digit == 2 ) {
			ret = 2;
		} else if ( digit == 3 ) {
			ret = 3;
		} else if ( digit == 4 ) {
			ret = 4;
		} else if ( digit == 5 ) {
			ret = 5;
		} else if ( digit == 6 ) {
			ret = 6;
		} else if ( digit == 7 ) {
			ret = 7;
		} else if ( digit == 8 ) {
			ret = 8;
		} else if ( digit == 9 ) {
			ret = 9;
		} else {
			ret = -1;
		}
		return ret;
	}

	/**
	 * 根据四个组别的板子类型和组号字符串(以|分隔)配置板子组
	 */
	public void configure(final String type1,final String type2,final String type3,final String type4,
						  final String sn1,final String sn2,final String sn3,final String sn4) {

		// Clearing first makes configure a full rebuild, which also drops groups added earlier by
		// addGroups.
		mGroupList.clear();

		int	last_id = 0;

		// BOARD_TYPES[1] becomes board type 5 and BOARD_TYPES[2] type 6; any other type string
		// adds nothing for the series. Series 1 numbers its groups from 0 and stacks on no earlier
		// slots, so sn1 "0|1" of type 5 gives IDs 0 and 1 with maximum slots 100 and 200.
		if (BoardConfig.BOARD_TYPES[1].equals(type1)) {
			// 解析出每位组长数字
			List< Integer > li = parseNumbers( sn1 );
			for ( int i = 0; i < li.size(); i++ ) {
				final GroupInfo group = new GroupInfo();
				group.setID( i );
				group.setSerGrpNo( 1 );
				group.setBoardGrpNo( li.get( i ) );
				group.setBoardType( 5 );
				group.setMaxSlotNo( slotOffset( 5, li.get( i ), 0 ) );
				mGroupList.add( group );
			}
		} else if (BoardConfig.BOARD_TYPES[2].equals(type1)) {
			// 解析出每位组长数字
			List< Integer > li = parseNumbers( sn1 );
			for ( int i = 0; i < li.size(); i++ ) {
				final GroupInfo group = new GroupInfo();
				group.setID( i );
				group.setSerGrpNo( 1 );
				group.setBoardGrpNo( li.get( i ) );
				group.setBoardType( 6 );
				group.setMaxSlotNo( slotOffset( 6, li.get( i ), 0 ) );
				mGroupList.add( group );
			}
		}

		// Read once before series 2, so every group of the series gets the same slot base and IDs
		// continue after the last entry. With series 1 ending at ID 1 and slot 200, sn2 "1" of
		// type 5 gives ID 2 and maximum slot 200 + 200 = 400. If series 1 added nothing, both
		// reads give 0 and IDs start at 1.
		last_id = lastId();
		int last_slot = lastMaxSlot();

		// 判断组别二是否存在
		if (BoardConfig.BOARD_TYPES[1].equals(type2)) {
			// 解析出每位组长数字
			List< Integer > li = parseNumbers( sn2 );
			for ( int i = 0; i < li.size(); i++ ) {
				final GroupInfo group = new GroupInfo();
				group.setID( last_id + 1 + i );
				group.setSerGrpNo( 2 );
				group.setBoardGrpNo( li.get( i ) );
				group.setBoardType( 5 );
				group.setMaxSlotNo( slotOffset( 5, li.get( i ), last_slot ) );
				mGroupList.add( group );
			}
		} else if (BoardConfig.BOARD_TYPES[2].equals(type2)) {
			// 解析出每位组长数字
			List< Integer > li = parseNumbers( sn2 );
			for ( int i = 0; i < li.size(); i++ ) {
				final GroupInfo group = new GroupInfo();
				group.setID( last_id + 1 + i );
				group.setSerGrpNo( 2 );
				group.setBoardGrpNo( li.get( i ) );
				group.setBoardType( 6 );
				group.setMaxSlotNo( slotOffset( 6, li.get( i ), last_slot ) );
				mGroupList.add( group );
			}
		}

		// Re-read so series 3 stacks on whatever series 1 and 2 added, or on series 1 alone when
		// series 2 was skipped.
		last_id = lastId();
		last_slot = lastMaxSlot();

		// 判断组别三是否存在
		if (BoardConfig.BOARD_TYPES[1].equals(type3)) {
			// 解析出每位组长数字
			List< Integer > li = parseNumbers( sn3 );
			for ( int i = 0; i < li.size(); i++ ) {
				final GroupInfo group = new GroupInfo();
				group.setID( last_id + 1 + i );
				group.setSerGrpNo( 3 );
				group.setBoardGrpNo( li.get( i ) );
				group.setBoardType( 5 );
				group.setMaxSlotNo( slotOffset( 5, li.get( i ), last_slot ) );
				mGroupList.add( group );
			}
		} else if (BoardConfig.BOARD_TYPES[2].equals(type3)) {
			// 解析出每位组长数字
			List< Integer > li = parseNumbers( sn3 );
			for ( int i = 0; i < li.size(); i++ ) {
				final GroupInfo group = new GroupInfo();
				group.setID( last_id + 1 + i );
				group.setSerGrpNo( 3 );
				group.setBoardGrpNo( li.get( i ) );
				group.setBoardType( 6 );
				group.setMaxSlotNo( slotOffset( 6, li.get( i ), last_slot ) );
				mGroupList.add( group );
			}
		}

		// The base is the last entry's maximum slot, so the order of the digits in each sn string
		// changes the bases of later series: "0|1" leaves 200, while "1|0" leaves 100.
		last_id = lastId();
		last_slot = lastMaxSlot();

		// 判断组别四是否存在
		if (BoardConfig.BOARD_TYPES[1].equals(type4)) {
			// 解析出每位组长数字
			List< Integer > li = parseNumbers( sn4 );
			for ( int i = 0; i < li.size(); i++ ) {
				final GroupInfo group = new GroupInfo();
				group.setID( last_id + 1 + i );
				group.setSerGrpNo( 4 );
				group.setBoardGrpNo( li.get( i ) );
				group.setBoardType( 5 );
				group.setMaxSlotNo( slotOffset( 5, li.get( i ), last_slot ) );
				mGroupList.add( group );
			}
		} else if (BoardConfig.BOARD_TYPES[2].equals(type4)) {
			// 解析出每位组长数字
			List< Integer > li = parseNumbers( sn4 );
			for ( int i = 0; i < li.size(); i++ ) {
				final GroupInfo group = new GroupInfo();
				group.setID( last_id + 1 + i );
				group.setSerGrpNo( 4 );
				group.setBoardGrpNo( li.get( i ) );
				group.setBoardType( 6 );
				group.setMaxSlotNo( slotOffset( 6, li.get( i ), last_slot ) );
				mGroupList.add( group );
			}
		}

	}

	/**
	 * 板子组动态添加
	 */
	public void addGroups(int sgn, int type,final List< Integer > numbers) {
		// Read once, so every new group stacks on the slot of the entry that was last before the
		// call. IDs are the index within numbers, starting at 0.
		final int lastSlot = lastMaxSlot();
		for ( int i = 0; i < numbers.size(); i++ ) {
			final GroupInfo group = new GroupInfo();
			group.setID( i );
			group.setSerGrpNo( sgn );
			group.setBoardGrpNo( numbers.get( i ) );
			group.setBoardType( type );
			group.setMaxSlotNo( slotOffset( type, numbers.get( i ), lastSlot ) );
			mGroupList.add( group );
		}
	}

	/**
	 * Returns the live list, not a copy, so changes made through it change what every lookup here
	 * sees, and a later configure clears it.
	 */
	public List< GroupInfo > getGroups() {
		return mGroupList;
	}

	/* 获得板子类型为5的组信息 */
	public List< GroupInfo > getType5Groups() {
		final List< GroupInfo > groups = new ArrayList<>();
		for ( GroupInfo group : mGroupList ) {
			if ( group.getBoardType() == 5 ) {
				groups.add( group );
			}
		}
		return groups;
	}

	/* 获得板子类型为6的组信息 */
	public List< GroupInfo > getType6Groups() {
		final List< GroupInfo > groups = new ArrayList<>();
		for ( GroupInfo group : mGroupList ) {
			if ( group.getBoardType() == 6 ) {
				groups.add( group );
			}
		}
		return groups;
	}

	/* 根据id 查找组信息 */
	public GroupInfo findById(final int id) {
		for ( GroupInfo group : mGroupList ) {
			if ( group.getID() == id ) {
				return group;
			}
		}
		return null;
	}

	/* 根据slot 查找组信息 */
	public GroupInfo findBySlot(final int slot) {
		// Matches the first group whose maximum slot is 1 to 99 above slot. With maximum 200,
		// slots 101 to 199 match but 200 itself does not.
		for ( GroupInfo group : mGroupList ) {
			if ( (slot < group.getMaxSlotNo()) && (group.getMaxSlotNo() - slot) < 100 ) {
				return group;
			}
		}
		return null;
	}

	/* 取组内货道号 */
	public int toLocalSlot(final int slot) {
		// Keeps the last two decimal digits: 57 stays 57, 250 becomes 50 and 300 becomes 0.
		// Negative slots come back unchanged.
		return slot<100?slot:slot%100;
	}

	/* 获得该板子组对应的起始货道号 */
	public int getStartSlotByType(int type) {
		// Uses the first group of that board type in list order, or returns -1 when there is none.
		final GroupInfo group = findByBoardType( type );
		if ( group == null ) {
			return  -1;
		}
		// A group spans the 100 slots up to its maximum, so maximum 200 gives start 101.
		return group.getMaxSlotNo() - 100 + 1;
	}

	/* 获得该板子组对应的起始货道号 */
	public int getStartSlot(final GroupInfo group) {
		if ( group == null ) {
			return  -1;
		}
		return group.getMaxSlotNo() - 100 + 1;
	}

	/* 根据类型查找组信息 */
	public GroupInfo findByBoardType(int type) {
		for ( GroupInfo group : mGroupList ) {
			if ( group.getBoardType() == type ) {
				return group;
			}
		}
		return null;
	}

	/* 获得下一个板组信息 */
	public GroupInfo findNextGroup(final int serNo, final byte boardGroup) {
		// Finds the first entry of the series whose group number equals the decoded byte; a byte
		// outside 0 to 9 decodes to -1.
		int idx = -1;
		for ( GroupInfo group : mGroupList ) {
			if ( (group.getSerGrpNo() == serNo) && (group.getBoardGrpNo() == decodeDigit( boardGroup )) ) {
				idx = mGroupList.indexOf( group );
				break;
			}
		}

		if ( idx < 0 ) {// 没有找到
			return null;
		}
		// The following entry may belong to the next series; the result is null when the match is
		// the last entry.
		return ( mGroupList.size() > (idx + 1) )?mGroupList.get( idx + 1 ):null;
	}

	/* 获得第一个板组信息 */
	public GroupInfo getFirstGroup() {
		if ( mGroupList.size() < 1 ) {
			return null;
		}
		return mGroupList.get( 0 );
	}

	/* 获得下一个板组信息，没有找到时返回第一个 */
	public GroupInfo findNextOrFirstGroup(final int serNo, final byte boardGroup) {
		int idx = -1;
		for ( GroupInfo group : mGroupList ) {
			if ( (group.getSerGrpNo() == serNo) && (group.getBoardGrpNo() == decodeDigit( boardGroup )) ) {
				idx = mGroupList.indexOf( group );
				break;
			}
		}

		if ( idx < 0 ) {
			// Only a missing match falls back to the first entry; a match on the last entry still
			// yields null.
			return (mGroupList.size() > 0)?mGroupList.get( 0 ):null;
		}
		return ( mGroupList.size() > (idx + 1) )?mGroupList.get( idx + 1 ):null;
	}

	private int lastId() {
		// ID of the last entry, or 0 when the list is empty or ends in null; configure uses it as
		// the base for the next series' IDs.
		return (mGroupList.size() < 1)?0:(mGroupList.get( mGroupList.size() - 1 ) != null)?mGroupList.get( mGroupList.size() - 1 ).getID():0;
	}

	private int lastMaxSlot() {
		// Maximum slot of the last entry, or 0 for an empty list; it serves as the slot base for
		// groups added next.
		return (mGroupList.size() < 1)?0:(mGroupList.get( mGroupList.size() - 1 ) != null)?mGroupList.get( mGroupList.size() - 1 ).getMaxSlotNo():0;
	}

	/* 解析出每位组长数字 */
	private List< Integer > parseNumbers(final String groupNumbers) {
		// Null input gives an empty list. Entries that TcnUtils.isNumeric rejects are dropped, so
		// "1|x|3" gives [1, 3], and a string without "|" gives zero or one number.
		List< Integer > arr = new ArrayList<>();
		if ( groupNumbers == null ) {
			return arr;
		}
		List< Integer > li = new ArrayList<>();
		// 解析出每位组长数字
		if ( groupNumbers.contains( "|" ) ) {
			final String[] ids = groupNumbers.split( "\\|" );
			for ( String id : ids ) {
				if (TcnUtils.isNumeric(id)) {
					li.add( Integer.valueOf( id ) );
				}
			}
		} else {
			if (TcnUtils.isNumeric(groupNumbers)) {
				li.add( Integer.valueOf( groupNumbers ) );
			}
		}
		return li;
	}

	public boolean hasGroup2() {
		for ( GroupInfo group : mGroupList ) {
			if ( group.getSerGrpNo() == 2 ) {
				return true;
			}
		}
		return false;
	}
	public boolean hasGroup3() {
		for ( GroupInfo group : mGroupList ) {
			if ( group.getSerGrpNo() == 3 ) {
				return true;
			}
		}
		return false;
	}
	public boolean hasGroup4() {
		for ( GroupInfo group : mGroupList ) {
			if ( group.getSerGrpNo() == 4 ) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Board type of the first entry in series 1, or -1 when that series has no groups; the three
	 * methods below do the same for series 2 to 4.
	 */
	public int getGroup1BoardType() {
		for ( GroupInfo group : mGroupList ) {
			if ( group.getSerGrpNo() == 1 ) {
				return group.getBoardType();
			}
		}
		return -1;
	}
	public int getGroup2BoardType() {
		for ( GroupInfo group : mGroupList ) {
			if ( group.getSerGrpNo() == 2 ) {
				return group.getBoardType();
			}
		}
		return -1;
	}
	public int getGroup3BoardType() {
		for ( GroupInfo group : mGroupList ) {
			if ( group.getSerGrpNo() == 3 ) {
				return group.getBoardType();
			}
		}
		return -1;
	}
	public int getGroup4BoardType() {
		for ( GroupInfo group : mGroupList ) {
			if ( group.getSerGrpNo() == 4 ) {
				return group.getBoardType();
			}
		}
		return -1;
	}

	/* 组中是否有板子类型 */
	public boolean hasBoardType( final int type ) {
		for ( GroupInfo group : mGroupList ) {
			if ( group.getBoardType() == type ) {
				return true;
			}
		}
		return false;
	}
	/* 组中是否有板子类型 */
	public boolean hasType5Board() {
		return hasBoardType( 5 );
	}
	/* 组中是否有板子类型 */
	public boolean hasType6Board() {
		return hasBoardType( 6 );
	}

	/* 根据板子类型、组号和上一组最大货道号计算该组最大货道号 */
	private int slotOffset( int type, int grp, int maxslot ) {
		// Group digit g from 0 to 9 gives 100 × (g + 1), type 6 subtracts 100, and a positive
		// maxslot is then added. Type 5, group 2, base 0 gives 300, and type 6, group 2, base 400
		// gives 200 + 400 = 600. A group outside 0 to 9 gives just the base.
		int ret = 0;
		if ( grp == 0 ) {
			ret = 100;
		} else if ( 1 == grp ) {
			ret = 200;
		} else if ( 2 == grp ) {
			ret = 300;
		} else if ( 3 == grp ) {
			ret = 400;
		} else if ( 4 == grp ) {
			ret = 500;
		} else if ( 5 == grp ) {
			ret = 600;
		} else if ( 6 == grp ) {
			ret = 700;
		} else if ( 7 == grp ) {
			ret = 800;
		} else if ( 8 == grp ) {
			ret = 900;
		} else if ( 9 == grp ) {
			ret = 1000;
		}

		if ( type == 6 && ret != 0 ) {// 类型6的组少算100
			ret -= 100;
		}

		if ( maxslot > 0 ) {
			ret = ret + maxslot;
		}

		return ret;
	}

	public byte encode( final int digit ) {
		// The inverse of decodeDigit: 0 to 9 map to the same byte and any other value to -1.
		byte ret = -1;// 默认无效
		if ( digit == 0 ) {
			ret = 0;
		} else if ( digit == 1 ) {
			ret = 1;
		} else if ( digit == 2 ) {
			ret = 2;
		} else if ( digit == 3 ) {
			ret = 3;
		} else if ( digit == 4 ) {
			ret = 4;
		} else if ( digit == 5 ) {
			ret = 5;
		} else if ( digit == 6 ) {
			ret = 6;
		} else if ( digit == 7 ) {
			ret = 7;
		} else if ( digit == 8 ) {
			ret = 8;
		} else if ( digit == 9 ) {
			ret = 9;
		} else {
			ret = -1;
		}
		return ret;
	}

	public static synchronized GroupManager getInstance() {
		if ( mInstance == null ) {
			mInstance = new GroupManager();
		}
		return mInstance;
	}
}
