/*
 * Runs the online lobby screen. onCreate builds three hand-made tabs, their lists and the chat
 * box. Each onResume takes the current connection from CribbageApp, registers this activity as its
 * lobby handler and asks for lobby, friend, saved-game, contest, gold and own-player data. Every
 * callback that changes the room, player or friend lists or touches views posts that work with
 * runOnUiThread, so this class changes those lists only on the UI thread. Rooms are kept in the
 * order set in the sort dialog, and the tab badges are recounted after list changes. Dialogs send
 * join, friend, message and rating requests straight through the connection, and the answers
 * return as further callbacks.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norrato.cribbage.client.ChatListener;
import com.norrato.cribbage.client.ClientRoom;
import com.norrato.cribbage.client.ConnectionHandler;
import com.norrato.cribbage.client.LobbyHandler;
import com.norrato.cribbage.model.PlayerInfo;
import com.norrato.cribbage.model.PrivateMessage;
import com.norrato.cribbage.model.RoomInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The multiplayer lobby: tabs for the open games, the players in the lobby and the friends, with
 * the lobby chat and notices. While it shows it is the connection's lobby handler; the callbacks
 * come on the socket's thread and are carried to the UI thread. Creating or joining a game opens
 * CribbagePro with the room (extra "room", a ClientRoom).
 */
public class ShowGamesListTabHostActivity extends BaseActivity implements LobbyHandler, ChatListener {
	private static final String TAG = "CribbagePro_Lobby";
	private static final int CREATE_GAME_REQUEST = 1;
	private static final int TAB_GAMES = 0, TAB_PLAYERS = 1, TAB_FRIENDS = 2;
	// sendCreateRoom has no slots for these options: they travel as flags in its max level.
	private static final int FLAG_MANUAL = 1, FLAG_MUG = 2, FLAG_CHAT = 4, FLAG_PRIVATE = 8;

	/**
	 * Taken from CribbageApp in onCreate and again on every onResume, and replaced by the new
	 * connection after a successful reconnect. Every request in this class goes through it.
	 */
	private ConnectionHandler connection;
	private long myId;
	/**
	 * Id whose Player Info dialog is pending, or -1 for none. playerInfo shows a dialog only for
	 * this id, so the own-data reply requested in joinLobby does not open one.
	 */
	private long infoFor = -1;
	/**
	 * The friend whose message list was requested last. setFriendMessageList uses it for the
	 * dialog title and the Reply target, since the list it receives names no friend.
	 */
	private PlayerInfo messagesFor;

	/**
	 * Rooms in display order. addIfAbsent skips a room equal to one already listed, and sortRooms
	 * rewrites the whole list after most changes.
	 */
	private final CopyOnWriteArrayList<ClientRoom> rooms = new CopyOnWriteArrayList<ClientRoom>();
	/**
	 * Lobby players. contains and remove go by PlayerInfo's equals.
	 */
	private final ArrayList<PlayerInfo> players = new ArrayList<PlayerInfo>();
	private CopyOnWriteArrayList<PlayerInfo> friends = new CopyOnWriteArrayList<PlayerInfo>();
	/**
	 * Eight sort flags: index i sorts by key i / 2 (0 name, 1 owner level, 2 owner rating, 3 time
	 * limit), ascending when i is even and descending when odd. For example, index 5 is owner
	 * rating with the highest first.
	 */
	private boolean[] sortSelected = new boolean[8];

	private RoomListAdapter roomAdapter;
	private PlayerAdapter playerAdapter;
	private FriendListAdapter friendAdapter;
	private ArrayAdapter<String> chatAdapter;
	private BaseNotificationView notice;
	private BadgeTabWidget tabWidget;
	private View[] tabContents;

	/**
	 * One shared instance, so showNotice can cancel a hide posted for an earlier notice before
	 * posting a fresh one.
	 */
	private final Runnable hideNotice = new Runnable() {
		public void run() {
			notice.setVisibility(View.GONE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		connection = ((CribbageApp) getApplicationContext()).getConnection();
		// Without a connection the lobby cannot work, so the activity ends before any view is
		// built.
		if (connection == null) {
			finish();
			return;
		}
		// The socket login's user name is the player id.
		myId = Long.parseLong(connection.getUserName());
		setContentView(R.layout.lobby);

		tabWidget = (BadgeTabWidget) findViewById(R.id.lobbyTabs);
		tabContents = new View[] {findViewById(R.id.lobbyGamesTab), findViewById(R.id.lobbyPlayersList), findViewById(R.id.lobbyFriendsList)};
		String[] tabNames = {"Games", "Players", "Friends"};
		// This converts 12dp to pixels, truncated: at a density of 2.0 the vertical padding is 24
		// pixels.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < tabNames.length; i++) {
			TextView tab = new TextView(this);
			tab.setText(tabNames[i]);
			tab.setGravity(Gravity.CENTER);
			tab.setTextColor(Color.WHITE);
			tab.setPadding(0, padding, 0, padding);
			tabWidget.addView(tab);
			// Replaces TabWidget's own listener, which expects a TabHost.
			final int index = i;
			tab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showTab(index);
				}
			});
		}
		// Runs after all three tabs are added. onDestroy releases it with cleanupInstance.
		BadgeTabManager.init(tabWidget);
		showTab(TAB_GAMES);

		roomAdapter = new RoomListAdapter(this, rooms);
		ListView gamesList = (ListView) findViewById(R.id.lobbyGamesList);
		gamesList.setAdapter(roomAdapter);
		gamesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				joinRoom((ClientRoom) roomAdapter.getItem(position));
			}
		});
		findViewById(R.id.lobbyCreateButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createGame(null);
			}
		});
		findViewById(R.id.lobbySortButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSortDialog();
			}
		});

		playerAdapter = new PlayerAdapter(this, players, friends, null);
		ListView playersList = (ListView) findViewById(R.id.lobbyPlayersList);
		playersList.setAdapter(playerAdapter);
		playersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showPlayerActions((PlayerInfo) playerAdapter.getItem(position));
			}
		});

		friendAdapter = new FriendListAdapter(this, friends);
		ListView friendsList = (ListView) findViewById(R.id.lobbyFriendsList);
		friendsList.setAdapter(friendAdapter);
		friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only PlayerInfo entries open the actions dialog; any other entry the adapter
				// returns is ignored.
				Object friend = friendAdapter.getItem(position);
				if (friend instanceof PlayerInfo) {
					showFriendActions((PlayerInfo) friend);
				}
			}
		});

		chatAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		((ListView) findViewById(R.id.lobbyChatList)).setAdapter(chatAdapter);
		final EditText chatText = (EditText) findViewById(R.id.lobbyChatText);
		findViewById(R.id.lobbyChatSend).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = chatText.getText().toString().trim();
				// Blank or whitespace-only text is neither sent nor cleared from the box.
				if (text.length() > 0) {
					sendChat(text);
					chatText.setText("");
				}
			}
		});
		notice = (BaseNotificationView) findViewById(R.id.lobbyNotice);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Back from a game (or its reconnect), the connection may be another one.
		connection = ((CribbageApp) getApplicationContext()).getConnection();
		if (connection == null) {
			finish();
		} else {
			// Runs on every resume, including the first one after onCreate, so the handler and the
			// lobby data are renewed after each return from a game.
			joinLobby();
		}
	}

	@Override
	protected void onDestroy() {
		BadgeTabManager.cleanupInstance();
		super.onDestroy();
	}

	private void showTab(int index) {
		tabWidget.setCurrentTab(index);
		for (int i = 0; i < tabContents.length; i++) {
			tabContents[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
			tabWidget.getChildTabViewAt(i).setBackgroundColor(i == index ? 0xFF1565C0 : 0xFF78909C);
		}
	}

	private void joinLobby() {
		// The handler is set before the requests so that their replies reach this activity's
		// callbacks.
		connection.setLobbyHandler(this);
		connection.sendRequestLobbyData();
		connection.sendRequestFriendList();
		connection.sendRequestSavedGamesList();
		connection.sendRequestContestsList();
		connection.sendRequestGoldUpdate();
		connection.sendRequestPlayerData(myId);
	}

	public void sendChat(String text) {
		connection.sendChat(text, true);
	}

	// ---- games ----

	private void createGame(PlayerInfo invitedFriend) {
		Intent intent = new Intent(this, CreateGameActivity.class);
		// A lobby game is never a contest. The activity's reply comes back in onActivityResult
		// under CREATE_GAME_REQUEST.
		intent.putExtra("isContest", false);
		if (invitedFriend != null) {
			intent.putExtra("invitedFriendPlayerId", invitedFriend.getPlayerId());
			intent.putExtra("invitedFriendName", invitedFriend.getName());
		}
		startActivityForResult(intent, CREATE_GAME_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, a reply without data or a lost connection leave nothing to send.
		if (requestCode != CREATE_GAME_REQUEST || data == null || connection == null) {
			return;
		}
		if (resultCode != RESULT_OK) {
			// A refused creation is explained only when the reply flags a gold shortfall; any
			// other cancel is silent.
			if (data.getBooleanExtra("displayGoldLimit", false)) {
				showMessage("Not Enough Gold", "You do not have enough Cribbage Gold for this contest.");
			}
			return;
		}
		String password = data.getStringExtra("password");
		boolean privateGame = password != null && password.length() > 0;
		// Example: manual count on, mug off, chat left at its default of true and password "abc"
		// give 1 | 0 | 4 | 8 = 13. createdRoom decodes the same bits when the room comes back.
		int flags = (data.getBooleanExtra("gameCount", false) ? FLAG_MANUAL : 0) | (data.getBooleanExtra("gameMug", false) ? FLAG_MUG : 0)
				| (data.getBooleanExtra("gameChat", true) ? FLAG_CHAT : 0) | (privateGame ? FLAG_PRIVATE : 0);
		// A positive agreementTime marks the game as scheduled for that time. Missing extras fall
		// back to a 99 second limit, best of 1, minimum level 0 and game points on.
		long agreementTime = data.getLongExtra("agreementTime", 0);
		// The room type carries the time limit and the end time the invited friend.
		connection.sendCreateRoom(data.getIntExtra("limitSeconds", 99), 2, data.getIntExtra("bestOfGames", 1), data.getStringExtra("name"),
				password, data.getBooleanExtra("gamePoints", true), privateGame, data.getIntExtra("playerLevelMin", 0), flags,
				data.getBooleanExtra("isContest", false), agreementTime > 0, agreementTime, data.getLongExtra("invitedFriendPlayerId", 0),
				data.getIntExtra("goldValue", 0));
	}

	private void joinRoom(final ClientRoom room) {
		// Nothing happens for a missing room or for one the player is already in.
		if (room == null || room.hasPlayer(myId)) {
			return;
		}
		if (room.isSavedGame()) {
			// A saved game is taken up again by the game screen.
			openGame(room);
		} else if (!room.isPrivate()) {
			connection.sendJoinRoom(room, myId);
		} else {
			// For a private room, the typed password is stored on the room before the join is
			// sent. Cancel sends nothing.
			final EditText input = (EditText) getLayoutInflater().inflate(R.layout.lobby_input, null);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			new AlertDialog.Builder(this).setTitle("Private Game").setMessage("Enter the game's password:").setView(input)
					.setPositiveButton("Join", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							room.setPassword(input.getText().toString());
							connection.sendJoinRoom(room, myId);
						}
					}).setNegativeButton("Cancel", null).show();
		}
	}

	private void openGame(ClientRoom room) {
		Intent intent = new Intent(this, CribbagePro.class);
		intent.putExtra("room", room);
		startActivity(intent);
	}

	/**
	 * Linear search by id. Callers handle the null returned for an id that is not listed, such as
	 * an invitation to a room missing from the list.
	 */
	private ClientRoom findRoom(String id) {
		for (ClientRoom room : rooms) {
			if (room.getId().equals(id)) {
				return room;
			}
		}
		return null;
	}

	/**
	 * A room of ROOM_CREATED(_CONFIRM). ConnectionHandler hands the wire values on by position, so
	 * the parameters here are named for what they hold: the room type is the time limit and the
	 * max level the flags of onActivityResult. The room's name is its id.
	 */
	private ClientRoom createdRoom(String id, int limitSeconds, PlayerInfo owner, int levelMin, int flags, boolean rated,
			int bestOfGames, int goldValue, long startTime, long invitedId) {
		ClientRoom room = new ClientRoom(id, owner);
		room.setName(id);
		room.setLimitSeconds(limitSeconds);
		room.setPlayerLevelMin(levelMin);
		// Example: flags 13 (1 + 4 + 8) give manual counting (so auto-peg is off), no mug, chat on
		// and a private room.
		room.setUserAutoPeg((flags & FLAG_MANUAL) == 0);
		room.setAllowMug((flags & FLAG_MUG) != 0);
		room.setGameChat((flags & FLAG_CHAT) != 0);
		room.setPrivate((flags & FLAG_PRIVATE) != 0);
		room.setGamePoints(rated);
		room.setBestOfGames(bestOfGames);
		room.setGoldValue(goldValue);
		room.setScheduledStartTime(startTime);
		room.setInvitedFriendPlayerId(invitedId);
		return room;
	}

	private void addRooms(final Set<RoomInfo> roomInfos, final boolean replace) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The full lobby list replaces everything; saved games and contest rooms are added
				// to what is already there.
				if (replace) {
					rooms.clear();
				}
				for (RoomInfo roomInfo : roomInfos) {
					rooms.addIfAbsent(new ClientRoom(roomInfo));
				}
				sortRooms();
			}
		});
	}

	private void sortRooms() {
		// The sort works on a plain copy, because a CopyOnWriteArrayList's iterators cannot set
		// elements. clear and addAll then put rooms in the new order.
		ArrayList<ClientRoom> sorted = new ArrayList<ClientRoom>(rooms);
		Collections.sort(sorted, new Comparator<ClientRoom>() {
			public int compare(ClientRoom a, ClientRoom b) {
				// The options come in pairs: ascending at even positions, descending at odd ones.
				for (int i = 0; i < sortSelected.length; i++) {
					// The first selected option that tells two rooms apart decides their order.
					// With none selected all rooms compare equal, and the stable sort keeps the
					// current order. Example: with only index 3 selected, owners at levels 3 and 5
					// give -2, which is negated to 2, so the level 5 room comes first.
					int c = sortSelected[i] ? compareBy(a, b, i / 2) : 0;
					if (c != 0) {
						return i % 2 == 0 ? c : -c;
					}
				}
				return 0;
			}
		});
		rooms.clear();
		rooms.addAll(sorted);
		roomAdapter.setRooms(rooms);
		// Most room list changes end here, so the games badge is recounted with them.
		updateBadges();
	}

	private static int compareBy(ClientRoom a, ClientRoom b, int option) {
		PlayerInfo ownerA = a.getOwnerPlayer(), ownerB = b.getOwnerPlayer();
		switch (option) {
		case 0:
			// String.valueOf turns a null name into the text "null", so the comparison never
			// dereferences null.
			return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
		case 1:
			// A room without an owner counts as level 0 here, and as rating 0 in the next case.
			return (ownerA == null ? 0 : ownerA.getLevel()) - (ownerB == null ? 0 : ownerB.getLevel());
		case 2:
			return Float.compare(ownerA == null ? 0 : ownerA.getRating(), ownerB == null ? 0 : ownerB.getRating());
		default:
			// Option 3, like any other value, compares the time limits.
			return a.getLimitSeconds() - b.getLimitSeconds();
		}
	}

	private void showSortDialog() {
		// The dialog edits a copy, so Cancel leaves the current sort untouched. OK adopts the copy
		// and re-sorts.
		final boolean[] selected = sortSelected.clone();
		final SortOptionsAdapter adapter = new SortOptionsAdapter(this, selected);
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps on options the adapter reports as disabled change nothing.
				if (adapter.isOptionEnabled(position)) {
					selected[position] = !selected[position];
					adapter.setSelectedItems(selected);
				}
			}
		});
		new AlertDialog.Builder(this).setTitle("Sort Games").setView(list)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sortSelected = selected;
						sortRooms();
					}
				}).setNegativeButton("Cancel", null).show();
	}

	// ---- players and friends ----

	private void showPlayerActions(final PlayerInfo player) {
		// No actions are offered for the player's own row.
		if (player == null || player.getPlayerId() == myId) {
			return;
		}
		final long id = player.getPlayerId();
		new AlertDialog.Builder(this).setTitle(player.getName())
				.setItems(new String[] {"Player Info", "Ratings", "Versus Stats", "Friend Request", "Rate Player"}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// Marks this id so that playerInfo shows the reply as a dialog.
							infoFor = id;
							connection.sendRequestPlayerData(id);
							break;
						case 1:
							connection.sendPlayerRatingsRequest(id);
							break;
						case 2:
							connection.sendPlayerVersusStatRequest(id);
							break;
						case 3:
							// A trailing "*" only marks gold in the list.
							connection.sendFriendRequest(player.getName().replaceAll("\\*$", ""));
							break;
						default:
							showRateDialog(player);
						}
					}
				}).show();
	}

	private void showRateDialog(final PlayerInfo player) {
		View starsLayout = getLayoutInflater().inflate(R.layout.lobby_rate, null);
		final RatingBar stars = (RatingBar) starsLayout.findViewById(R.id.lobbyRating);
		// A one-element array lets the choice listener record the picked description. It starts at
		// 0 to match the preselected first entry.
		final int[] description = new int[1];
		new AlertDialog.Builder(this).setTitle("Rate " + player.getName()).setView(starsLayout)
				.setSingleChoiceItems(R.array.entries_player_rating, 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						description[0] = which;
					}
				}).setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The star value is cast to int, so a half star is dropped: 3.5 stars
						// sends 3.
						connection.sendRatePlayer(player.getPlayerId(), (int) stars.getRating(), description[0]);
						toast("Rating sent.");
					}
				}).setNegativeButton("Cancel", null).show();
	}

	private void showFriendActions(final PlayerInfo friend) {
		final long id = friend.getPlayerId();
		final String[] items;
		// Friend types: 0 asked me, 1 asked by me, 2 friend, 3 hidden friend.
		if (friend.getFriendType() == 0) {
			items = new String[] {"Confirm", "Ignore"};
		} else if (friend.getFriendType() == 1) {
			items = new String[] {"Delete"};
		} else {
			// For types 2 and 3, the fourth label is Show for a hidden friend and Hide otherwise.
			items = new String[] {"Messages", "Send Message", "Invite to Game", friend.getFriendType() == 3 ? "Show" : "Hide", "Delete"};
		}
		new AlertDialog.Builder(this).setTitle(friend.getName()).setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Actions are matched by their label text, so a renamed label must be renamed in
				// both places. Show and Hide match none of the tests and reach the last branch.
				String item = items[which];
				if (item.equals("Confirm")) {
					connection.sendFriendConfirm(id);
				} else if (item.equals("Ignore")) {
					connection.sendFriendIgnore(id);
				} else if (item.equals("Delete")) {
					connection.sendFriendDelete(id);
				} else if (item.equals("Messages")) {
					// Set before the request so that setFriendMessageList knows whose messages
					// arrive.
					messagesFor = friend;
					connection.sendFriendMessageList(id);
				} else if (item.equals("Send Message")) {
					showMessageDialog(friend);
				} else if (item.equals("Invite to Game")) {
					createGame(friend);
				} else {
					connection.sendFriendHide(id);
				}
			}
		}).show();
	}

	private void showMessageDialog(final PlayerInfo friend) {
		final EditText input = (EditText) getLayoutInflater().inflate(R.layout.lobby_input, null);
		new AlertDialog.Builder(this).setTitle("Message to " + friend.getName()).setView(input)
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String text = input.getText().toString().trim();
						// Blank text is not sent, and the subject is always "Message".
						if (text.length() > 0) {
							connection.sendMessage(friend.getPlayerId(), "Message", text);
						}
					}
				}).setNegativeButton("Cancel", null).show();
	}

	private void updateBadges() {
		if (isFinishing()) {
			return;
		}
		int friendCount = 0;
		for (PlayerInfo friend : friends) {
			// A pending request counts as 1 and any other friend adds its unread messages. For
			// example, one request plus friends with 3 and 0 unread makes a badge of 4.
			friendCount += friend.getFriendType() == 0 ? 1 : friend.getUnreadPrivateMessageCount();
		}
		BadgeTabManager badges = BadgeTabManager.getInstance();
		badges.setBadgeAtIndex(TAB_GAMES, rooms.size());
		badges.setBadgeAtIndex(TAB_PLAYERS, players.size());
		badges.setBadgeAtIndex(TAB_FRIENDS, friendCount);
	}

	private void refreshPlayers() {
		// The current friends list is passed because setFriendList replaces the list object the
		// adapter was built with.
		playerAdapter.notifyDataSetChanged(friends, null);
		updateBadges();
	}

	// ---- notices and dialogs ----

	private void showNotice(final int iconResId, final String title, final String message, final Runnable onTap) {
		// Safe to call from the socket thread, since all view work is posted to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				notice.setIcon(BitmapFactory.decodeResource(getResources(), iconResId));
				notice.setTitle(title);
				notice.setMessage(message);
				notice.setVisibility(View.VISIBLE);
				notice.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// A tap hides the notice first, then runs the optional action.
						notice.setVisibility(View.GONE);
						if (onTap != null) {
							onTap.run();
						}
					}
				});
				// Dropping the pending hide from an earlier notice gives each new notice its full
				// 8 seconds; otherwise the older timer could hide it early.
				notice.removeCallbacks(hideNotice);
				notice.postDelayed(hideNotice, 8000);
			}
		});
	}

	private void showMessage(final String title, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				// No dialog is built once the activity is finishing, since a callback may arrive
				// while it closes.
				if (!isFinishing()) {
					new AlertDialog.Builder(ShowGamesListTabHostActivity.this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
				}
			}
		});
	}

	private void toast(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Looks only among lobby players; an inviter not in that list is shown as "A friend".
	 */
	private String playerName(long id) {
		for (PlayerInfo player : players) {
			if (player.getPlayerId() == id) {
				return player.getName();
			}
		}
		return "A friend";
	}

	// ---- BaseHandler ----

	public void disconnected(boolean clean, final String reason) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (isFinishing()) {
					return;
				}
				// A system disconnect ends the lobby; any other reason starts a reconnect.
				if (ConnectionHandler.DISCONNECTED_SYSTEM_DISCONNECT.equals(reason)) {
					Toast.makeText(getApplicationContext(), "Disconnected from the server.", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				new ReconnectTask(ShowGamesListTabHostActivity.this, connection, myId) {
					@Override
					protected void onPostExecute(Long result) {
						dismissProgress();
						if (activity.isFinishing()) {
							return;
						}
						if (loginSucceeded) {
							// The new connection is kept both here and in CribbageApp, so the next
							// onResume picks up the same one. joinLobby then registers this
							// activity as its handler.
							ShowGamesListTabHostActivity.this.connection = getConnection();
							((CribbageApp) getApplicationContext()).setConnection(getConnection());
							joinLobby();
						} else {
							Toast.makeText(getApplicationContext(), "Unable to reconnect to the server.", Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				}.execute();
			}
		});
	}

	/**
	 * Its arguments are (fromId, level, fromName, subject, text, message id).
	 */
	public void notifyPM(final long fromID, int level, String fromName, String subject, String text, long messageId) {
		showNotice(R.drawable.mail_small, "Message from " + fromName, text, new Runnable() {
			public void run() {
				// The tap opens the message list only when the sender is among the friends;
				// otherwise it just hides the notice.
				for (PlayerInfo friend : friends) {
					if (friend.getPlayerId() == fromID) {
						messagesFor = friend;
						connection.sendFriendMessageList(fromID);
					}
				}
			}
		});
	}

	public void log(String string) {
		Log.d(TAG, string);
	}

	public void incomingChat(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Lines are appended and kept for the life of the activity.
				chatAdapter.add(message);
			}
		});
	}

	/**
	 * Its arguments are (min client version, message, games played today, first game date,
	 * protocol version, gold).
	 */
	public void serverMessage(String minClientVersion, String message, long gamesPlayedToday, Date firstGameDate, long protocolVersion, double gold) {
		((CribbageApp) getApplicationContext()).setGold(gold);
		// Gold is stored from every server message; a notice shows only for a non-empty text.
		if (message != null && message.length() > 0) {
			showNotice(R.drawable.user, "Server Message", message, null);
		}
	}

	public void goldUpdate(double gold, double delta) {
		CribbageApp app = (CribbageApp) getApplicationContext();
		// The comparison uses the stored gold before it is overwritten below. Stored 100, new 100
		// and delta 0 show nothing; a new value of 120 shows a notice.
		if (gold != app.getGold() || delta != 0) {
			showNotice(R.drawable.gold, "Cribbage Gold", "Your gold: " + gold, null);
		}
		app.setGold(gold);
	}

	public void reconnected() {
		log("reconnected");
	}

	/**
	 * Its arguments are (fromId, level, room id, gold value).
	 */
	public void notifyInvite(long playerId, int level, final String roomId, int goldValue) {
		showNotice(R.drawable.open_game, "Game Invitation", playerName(playerId) + " invites you to the game " + roomId, new Runnable() {
			public void run() {
				// findRoom gives null for a room not in the list, and joinRoom then does nothing.
				joinRoom(findRoom(roomId));
			}
		});
	}

	// ---- LobbyHandler ----

	public void roomCreated(String id, int limitSeconds, PlayerInfo owner, int levelMin, int flags, int minRating, long startDate,
			String adminId, boolean rated, boolean scheduled, boolean contestRoom, int bestOfGames, int goldValue,
			boolean contest, boolean full, boolean waiting, long scheduledStartTime, long invitedId, int minContestLevel) {
		// The room is built on the calling thread; only the list change is posted to the UI
		// thread.
		final ClientRoom room = createdRoom(id, limitSeconds, owner, levelMin, flags, rated, bestOfGames, goldValue, scheduledStartTime, invitedId);
		runOnUiThread(new Runnable() {
			public void run() {
				rooms.addIfAbsent(room);
				sortRooms();
			}
		});
	}

	public void roomCreatedConfirm(String id, int limitSeconds, PlayerInfo owner, int levelMin, int flags, int minRating, long startDate,
			String adminId, boolean rated, boolean scheduled, boolean contestRoom, int bestOfGames, int goldValue,
			boolean contest, boolean full, boolean waiting, long scheduledStartTime, long invitedId, int minContestLevel) {
		final ClientRoom room = createdRoom(id, limitSeconds, owner, levelMin, flags, rated, bestOfGames, goldValue, scheduledStartTime, invitedId);
		// This is the player's own new room. The creator mark and the connection's stored room
		// password go with it to the game screen, which opens at once without the room entering
		// the list.
		room.setCreator(true);
		room.setPassword(connection.getLastRoomPass());
		runOnUiThread(new Runnable() {
			public void run() {
				openGame(room);
			}
		});
	}

	/**
	 * My join succeeded. The room's settings are those of the games list; its arguments after the
	 * players are (time limit, rated, private, best of, gold, contest, full, rated, start time).
	 */
	public void roomJoined(final String roomId, final Collection<PlayerInfo> roomPlayers, final int limitSeconds, boolean rated,
			boolean privateRoom, final int bestOfGames, final int goldValue, boolean contest, boolean full, boolean ratedRoom, long scheduledStartTime) {
		runOnUiThread(new Runnable() {
			public void run() {
				ClientRoom room = findRoom(roomId);
				// A room missing from the list is rebuilt from the reply's id, players, time
				// limit, best-of and gold; the other arguments are not applied.
				if (room == null) {
					room = new ClientRoom(roomId, roomPlayers);
					room.setName(roomId);
					room.setLimitSeconds(limitSeconds);
					room.setBestOfGames(bestOfGames);
					room.setGoldValue(goldValue);
				}
				for (PlayerInfo player : roomPlayers) {
					// addPlayer runs for every player in the reply, whether the room came from the
					// list or was just built.
					room.addPlayer(player, myId);
				}
				room.setCreator(false, myId);
				openGame(room);
			}
		});
	}

	public void joinRoomRequest(ClientRoom joiningRoom, long joiningAccount) {
	}

	public void roomJoinFailed(String id, String message) {
		showMessage("Unable to Join Game", message);
	}

	public void roomJoined(final String roomId, final PlayerInfo joinedBy) {
		runOnUiThread(new Runnable() {
			public void run() {
				ClientRoom room = findRoom(roomId);
				if (room != null) {
					room.addPlayer(joinedBy, myId);
					roomAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	public void roomFull(String roomId) {
		// A full room is handled like a started one: its row is disabled.
		gameStarted(roomId);
	}

	public void addPlayer(final PlayerInfo player) {
		runOnUiThread(new Runnable() {
			public void run() {
				// A player already present is not added twice.
				if (!players.contains(player)) {
					players.add(player);
				}
				refreshPlayers();
			}
		});
	}

	public void removePlayer(final long playerId) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The probe has only the id set, so removal depends on PlayerInfo's equals
				// matching it to the listed player.
				players.remove(new PlayerInfo("", playerId, 0, 0, false, null));
				refreshPlayers();
			}
		});
	}

	public void roomDropped(final String dropID) {
		runOnUiThread(new Runnable() {
			public void run() {
				ClientRoom room = findRoom(dropID);
				if (room != null) {
					roomAdapter.removeRoom(room);
					updateBadges();
				}
			}
		});
	}

	public void setFriendList(final List<PlayerInfo> friendList) {
		runOnUiThread(new Runnable() {
			public void run() {
				// A fresh copy replaces the field, and both adapters are told about it.
				friends = new CopyOnWriteArrayList<PlayerInfo>(friendList);
				friendAdapter.setFriendList(friends);
				refreshPlayers();
			}
		});
	}

	public void playerInfo(PlayerInfo info) {
		// Replies for the own id, such as the one joinLobby asks for, update the app's count of
		// games played.
		if (info.getPlayerId() == myId) {
			((CribbageApp) getApplicationContext()).setManGamesPlayed(info.getManGamesPlayed());
		}
		if (info.getPlayerId() == infoFor) {
			// infoFor is cleared first, so a later reply for the same id opens no second dialog.
			// The rating shows one decimal, so 4.26 appears as 4.3; status 1 reads Online and
			// anything else Offline.
			infoFor = -1;
			showMessage(info.getName(), "Level: " + info.getLevel() + "\nRating: " + String.format("%.1f", info.getRating())
					+ "\nPoints: " + info.getPoints() + "\nGames Played: " + info.getAllGamesPlayed()
					+ "\nStatus: " + (info.getStatus() == 1 ? "Online" : "Offline"));
		}
	}

	public void setLobbyData(final Set<PlayerInfo> playerInfos, Set<RoomInfo> roomInfos) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Players are replaced on the UI thread, and addRooms posts its own replacement of
				// the rooms.
				players.clear();
				players.addAll(playerInfos);
				refreshPlayers();
			}
		});
		addRooms(roomInfos, true);
	}

	public void friendRequestSent(int status) {
		toast(status == 1 ? "Friend request sent." : status == 2 ? "Already a friend or asked." : "No such player.");
	}

	public void friendConfirmSent() {
		toast("Friend confirmed.");
	}

	public void friendIgnoreSent() {
		toast("Friend request ignored.");
	}

	public void friendMessage() {
		toast("Message sent.");
	}

	public void setFriendMessageList(final List<PrivateMessage> msgs) {
		runOnUiThread(new Runnable() {
			public void run() {
				final PlayerInfo friend = messagesFor;
				if (friend == null || isFinishing()) {
					return;
				}
				String[] lines = new String[msgs.size()];
				for (int i = 0; i < lines.length; i++) {
					PrivateMessage pm = msgs.get(i);
					lines[i] = pm.getFromName() + ": " + pm.getMessage();
					// Unread messages (status 0) from the friend are marked read on the server as
					// they are listed; the player's own messages are left alone.
					if (pm.getStatus() == 0 && pm.getFromPlayerId() != myId) {
						connection.sendMarkRead(pm.getId());
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(ShowGamesListTabHostActivity.this).setTitle("Messages with " + friend.getName());
				if (lines.length == 0) {
					builder.setMessage("No messages.");
				} else {
					// Tapping a line asks for confirmation before deleting that message on the
					// server.
					builder.setItems(lines, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							final long pmId = msgs.get(which).getId();
							new AlertDialog.Builder(ShowGamesListTabHostActivity.this).setMessage("Delete this message?")
									.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											connection.sendFriendMessageDelete(pmId);
										}
									}).setNegativeButton("Cancel", null).show();
						}
					});
				}
				builder.setPositiveButton("Reply", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showMessageDialog(friend);
					}
				}).setNegativeButton("Close", null).show();
			}
		});
	}

	public void gameStarted(final String gameId) {
		runOnUiThread(new Runnable() {
			public void run() {
				ClientRoom room = findRoom(gameId);
				if (room != null) {
					roomAdapter.disableRoom(room);
				}
			}
		});
	}

	public void ratingDetails(long playerId, final String name, final float rating, Hashtable<Integer, Integer> gameRatings) {
		final ArrayList<Map.Entry<Integer, Integer>> entries = new ArrayList<Map.Entry<Integer, Integer>>(gameRatings.entrySet());
		// Sorted on the calling thread, so the UI thread only builds the dialog.
		Collections.sort(entries, new EntryValueDescComparator());
		runOnUiThread(new Runnable() {
			public void run() {
				if (isFinishing()) {
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(ShowGamesListTabHostActivity.this)
						.setTitle(name + " - Rating " + String.format("%.1f", rating));
				if (entries.isEmpty()) {
					builder.setMessage("No ratings yet.");
				} else {
					builder.setAdapter(new RatingListAdapter(ShowGamesListTabHostActivity.this, entries), null);
				}
				builder.setPositiveButton("OK", null).show();
			}
		});
	}

	public void setLobbyContestData(Set<PlayerInfo> playerInfos, Set<RoomInfo> rooms) {
		// Contest rooms join the current list without replacing it, and saved games below do the
		// same.
		addRooms(rooms, false);
	}

	public void contestWarn(boolean canStart) {
		showMessage("Contests", "Contests are not available in your " + (canStart ? "region." : "country."));
	}

	public void forfeitResponse(int allowed, String ip) {
		toast(ip);
	}

	public void savedGamesList(Set<RoomInfo> savedGames) {
		addRooms(savedGames, false);
	}

	public void saveAddressResponse(int success, String message) {
		toast(message);
	}

	public void rescheduleResponse(int success, String message) {
		toast(message);
	}

	/**
	 * Its arguments are (player id, name, my wins, the player's wins).
	 */
	public void playerVersusStats(long playerId, String name, int myWins, int theirWins) {
		showMessage("Versus " + name, "Your wins: " + myWins + "\n" + name + "'s wins: " + theirWins);
	}
}
