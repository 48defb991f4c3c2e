/*
 * Drives the app from a command loop on standard input under Robolectric and prints what happens
 * to standard output. run launches the launcher activity, then hands each line to command, which
 * acts on the top window (the showing dialog of the top activity, else that activity), and calls
 * settle after it. settle idles the main looper and mirrors every activity start and finish onto
 * the private stack of Entry objects. launch and settle keep a device's lifecycle order: the one
 * below pauses, the new one is set up, then the one below stops; on a finish the one below
 * restarts, gets any result and resumes. Views are found by id name or text through all and find,
 * which show, click, item and shot share.
 */
package com.norrato.cribbage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start (./run), not a test: Robolectric hosts the app as a phone would. It launches the
 * manifest's launcher activity, then keeps the activity stack (starts, finishes, results) and
 * answers one command a line from standard input:
 * show | shot NAME | click X | longclick X | type X TEXT | item N | item TEXT | item LIST N|TEXT |
 * tap X FX FY | back | wait MS | open LINK (an app link tapped elsewhere) | quit. X is a view's id name or text (a WebView's link by its text); the app's log goes to
 * target/logcat.txt. main hands the class to JUnit's runner, which Robolectric needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start
{
	private static final String TAG = "Start";
	/**
	 * Matches an anchor with a quoted href: group 1 is the href and group 2 the inner HTML. DOTALL
	 * lets a link span lines, and the lazy .*? stops at the first closing tag; links strips tags
	 * from group 2 afterwards.
	 */
	private static final Pattern LINK = Pattern.compile("<a\\s[^>]*href\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>(.*?)</a>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** One activity on the stack, with the request code it was started for (-1: no result). */
	private static class Entry
	{
		ActivityController<? extends Activity> controller;
		Activity activity;
		/**
		 * A value of 0 or more makes settle pass this activity's result code and data to the entry
		 * below when it finishes.
		 */
		int requestCode;
	}

	/** A command's view, item or argument that is not there. */
	private static class NotFound extends RuntimeException
	{
		NotFound(String message)
		{
			super(message);
		}
	}

	/**
	 * This app's activities in start order, the last being the top; launch adds (and removes again
	 * if setup throws), settle removes finished ones, and run stops once it is empty.
	 */
	private final ArrayList<Entry> stack = new ArrayList<Entry>();
	/**
	 * How many of the application's shown toasts settle has already printed, so each toast is
	 * reported once.
	 */
	private int toastCount;
	/**
	 * The dialog or activity on top at the end of the last settle; a "now:" line is printed only
	 * when this changes.
	 */
	private Object lastWindow;

	/**
	 * Runs this class through JUnit so the Robolectric runner builds the Android environment, then
	 * exits 0 only if the run passed.
	 */
	public static void main(String[] args)
	{
		// Kept before the run because run points System.err at the log file; failure traces must
		// still reach the console.
		PrintStream err = System.err;
		Result result = JUnitCore.runClasses(Start.class);
		for( Failure failure : result.getFailures() )
			err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Calls StandIn.ensureStarted once, before run launches anything.
	 */
	@BeforeClass
	public static void startServers() throws Exception
	{
		StandIn.ensureStarted();
	}

	/**
	 * A NotFound prints only its message; any other throw is logged with its stack trace and
	 * summarized with its cause, and the loop reads the next line either way.
	 */
	@Test
	public void run() throws Exception
	{
		// as on a phone, the log and standard error go to the log
		ShadowLog.stream = new PrintStream(new FileOutputStream("target/logcat.txt", true), true);
		// From here on System.err also goes to the log file, so only say's standard output reaches
		// the user.
		System.setErr(ShadowLog.stream);
		Application app = RuntimeEnvironment.getApplication();
		// -1: the first activity was started for no result.
		launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
		settle();
		// With no console, as when input is piped from a file or a program, each command is echoed
		// so the transcript shows what was asked.
		boolean echo = System.console() == null;
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// The loop also ends when the last activity finishes, even with input left.
		while( !stack.isEmpty() && (line = in.readLine()) != null )
		{
			line = line.trim();
			if( line.isEmpty() )
				continue;
			if( echo )
				say("> " + line);
			if( line.equals("quit") )
				break;
			try
			{
				command(line);
				settle();
			}
			catch( NotFound e )
			{
				say(e.getMessage());
			}
			catch( Throwable t )
			{
				Log.e(TAG, line, t);
				say("error: " + t + (t.getCause() != null ? " (" + t.getCause() + ")" : "") + "; see target/logcat.txt");
			}
			System.out.flush();
		}
		if( stack.isEmpty() )
			say("the app has closed");
	}

	/**
	 * The line splits once, so the argument keeps its inner spaces: "type name_edit Ann Lee" gives
	 * cmd "type" and arg "name_edit Ann Lee", which the type branch splits again into view
	 * "name_edit" and text "Ann Lee". Unknown words print the help line.
	 */
	private void command(String line) throws Exception
	{
		String[] w = line.split("\\s+", 2);
		String cmd = w[0], arg = w.length > 1 ? w[1] : "";
		if( cmd.equals("show") )
			show(window(), "");
		else if( cmd.equals("shot") )
			shot(arg);
		else if( cmd.equals("click") || cmd.equals("longclick") )
			click(arg, cmd.equals("longclick"));
		else if( cmd.equals("type") )
		{
			String[] a = arg.split("\\s+", 2);
			// Only shown views of the top window are searched; the text is set directly, so no key
			// events or input method take part.
			View v = find(window(), a[0], true);
			if( !(v instanceof EditText) )
				throw new NotFound("no EditText " + a[0]);
			v.requestFocus();
			((EditText) v).setText(a.length > 1 ? a[1] : "");
		}
		else if( cmd.equals("item") )
			item(arg);
		else if( cmd.equals("open") )
		{
			// a tapped app link opens the launcher activity with it, as the sign-in SDK's app delivers one
			Application app = RuntimeEnvironment.getApplication();
			Bundle appLink = new Bundle();
			appLink.putString("target_url", arg);
			appLink.putBundle("extras", new Bundle());
			// launch always pushes a new Entry, so this launcher activity goes on top of any
			// running ones.
			launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("al_applink_data", appLink), -1);
		}
		else if( cmd.equals("tap") )
		{
			// The greedy (.+) lets X hold spaces: "tap Play now 0.5 0.25" gives X "Play now", FX
			// 0.5, FY 0.25.
			Matcher a = Pattern.compile("(.+)\\s+(\\S+)\\s+(\\S+)").matcher(arg);
			if( !a.matches() )
				throw new NotFound("tap X FX FY");
			View v = view(a.group(1));
			// FX and FY are fractions of the view's size: 0.5 and 0.25 on a 200x80 view give
			// x=100, y=20, in the view's own coordinates.
			float x = Float.parseFloat(a.group(2)) * v.getWidth(), y = Float.parseFloat(a.group(3)) * v.getHeight();
			long t = SystemClock.uptimeMillis();
			// Both events share the down time t; the up is stamped 50 ms later, well short of a
			// long press.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		}
		else if( cmd.equals("back") )
		{
			// A showing dialog of the top activity gets the back key before the activity does, as
			// on a device; down then up make one press.
			Dialog d = dialog();
			for( int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP } )
			{
				KeyEvent e = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
				if( d != null )
					d.dispatchKeyEvent(e);
				else
					top().activity.dispatchKeyEvent(e);
			}
		}
		else if( cmd.equals("wait") )
		{
			// the app's clock follows real time in small steps, so its tasks and the servers run too
			long start = System.currentTimeMillis(), ms = Long.parseLong(arg);
			// For "wait 25": sleep 10, idle about 10; sleep 10, idle about 10 more; sleep 5, idle
			// up to the cap of 25. Each pass idles only the real time since the last one, and the
			// loop stops early once the app has closed.
			for( long done = 0, now; done < ms && !stack.isEmpty(); done = now )
			{
				Thread.sleep(Math.min(10, ms - done));
				now = Math.min(ms, System.currentTimeMillis() - start);
				shadowOf(Looper.getMainLooper()).idleFor(now - done, TimeUnit.MILLISECONDS);
				settle();
			}
		}
		else
			say("commands: show, shot NAME, click X, longclick X, type X TEXT, item N|TEXT, tap X FX FY, back, wait MS, quit");
	}

	/** Starts an activity of this app on top of the stack; an outside one is only reported. */
	private void launch(Intent intent, int requestCode) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		ComponentName c = intent.getComponent();
		// An explicit component names the class directly; otherwise the package manager resolves
		// the intent, and a null there means nothing takes it, so it is only described.
		ResolveInfo ri = c == null ? app.getPackageManager().resolveActivity(intent, 0) : null;
		String cls = c != null ? c.getClassName() : ri != null ? ri.activityInfo.name : null;
		if( cls == null || !(c != null ? c.getPackageName() : ri.activityInfo.packageName).equals(app.getPackageName()) )
		{
			say("outside the app: " + describe(intent));
			// as if the user came straight back
			if( requestCode >= 0 && top() != null )
				shadowOf(top().activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
			return;
		}
		// The one below pauses before the new activity is built and stops only after the new one's
		// setup succeeds.
		Entry below = top();
		if( below != null )
			below.controller.pause();
		Entry e = new Entry();
		// asSubclass throws if the resolved class is not an Activity, before anything is pushed.
		e.controller = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent);
		e.activity = e.controller.get();
		e.requestCode = requestCode;
		stack.add(e);
		say("started " + e.activity.getClass().getSimpleName() + (requestCode >= 0 ? " for result " + requestCode : ""));
		try
		{
			// setup takes the activity through create, start, post-create, resume and visible; a
			// throw from any of them counts as a failed start.
			e.controller.setup();
		}
		catch( Throwable t )
		{
			// the app would stop here; the one below comes back instead
			Log.e(TAG, "start of " + cls, t);
			say("error: " + e.activity.getClass().getSimpleName() + " did not start: " + t + "; see target/logcat.txt");
			stack.remove(e);
			if( below != null )
				below.controller.resume();
			return;
		}
		if( below != null )
			below.controller.stop();
	}

	/**
	 * Formats an intent for the "outside the app" line: action, data, type, then each extra as
	 * key=value with arrays spelled out. An intent wrapping another in EXTRA_INTENT prints as its
	 * action, "of", and the inner one, recursively, so a chooser around a send with type
	 * text/plain reads "android.intent.action.CHOOSER of android.intent.action.SEND type
	 * text/plain" plus the inner extras.
	 */
	private static String describe(Intent intent)
	{
		Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		if( inner != null )
			return intent.getAction() + " of " + describe(inner);
		// String.valueOf prints a null action as "null" instead of throwing.
		StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
		if( intent.getDataString() != null )
			s.append(' ').append(intent.getDataString());
		if( intent.getType() != null )
			s.append(" type ").append(intent.getType());
		Bundle extras = intent.getExtras();
		for( String key : extras != null ? extras.keySet() : Collections.<String> emptySet() )
		{
			Object value = extras.get(key);
			s.append(' ').append(key).append('=').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
		}
		return s.toString();
	}

	/** Runs what is due, then follows the activities that were started and finished, until calm. */
	private void settle() throws Exception
	{
		// Repeats until a pass neither starts nor finishes anything, since a new activity may
		// start another while it is created and a delivered result may finish the one below.
		for( boolean changed = true; changed; )
		{
			shadowOf(Looper.getMainLooper()).idle();
			changed = false;
			if( top() != null )
			{
				ShadowActivity shadow = shadowOf(top().activity);
				// Only the top activity's started intents are collected; launch then replays them
				// in the order they were started, each with its request code.
				ArrayList<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
				for( ShadowActivity.IntentForResult s; (s = shadow.getNextStartedActivityForResult()) != null; )
					started.add(0, s); // Robolectric hands out the latest first
				for( ShadowActivity.IntentForResult s : started )
					launch(s.intent, s.requestCode);
				changed = !started.isEmpty();
			}
			// Walks down from the top, so removing index i leaves the indices below it unchanged.
			for( int i = stack.size() - 1; i >= 0; i-- )
			{
				Entry e = stack.get(i);
				if( !e.activity.isFinishing() )
					continue;
				changed = true;
				stack.remove(i);
				// i equal to the new size means e was the top; only then does the one below come
				// back, restarting, receiving e's result if e was started for one, and resuming
				// before e stops. A finished activity lower in the stack is only destroyed.
				if( i == stack.size() )
				{
					e.controller.pause();
					Entry below = top();
					if( below != null )
					{
						below.controller.restart();
						if( e.requestCode >= 0 )
							shadowOf(below.activity).callOnActivityResult(e.requestCode, shadowOf(e.activity).getResultCode(),
									shadowOf(e.activity).getResultIntent());
						below.controller.resume();
					}
					e.controller.stop();
				}
				e.controller.destroy();
				say("finished " + e.activity.getClass().getSimpleName());
			}
		}
		// getShownToasts lists every toast since the start, and toastCount skips those already
		// printed; the text is read by reflection from the shadow's private field.
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for( ; toastCount < toasts.size(); toastCount++ )
			say("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastCount)), "text"));
		Dialog d = dialog();
		// The top window compares by identity with lastWindow, so closing a dialog back to its
		// activity prints "now:" again, while a command that changes nothing prints no "now:"
		// line.
		Object now = d != null ? d : top() != null ? top().activity : null;
		if( now != null && now != lastWindow )
			say("now: " + (d != null ? "dialog " + title(d) + " over " : "") + top().activity.getClass().getSimpleName());
		lastWindow = now;
	}

	private Entry top()
	{
		// Null when the stack is empty.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** The showing dialog of the top activity, the last one shown first. */
	private Dialog dialog()
	{
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Newest first, so the latest dialog shown over the top activity wins.
		for( int i = shown.size() - 1; i >= 0 && top() != null; i-- )
		{
			Dialog d = shown.get(i);
			Context c = d.getContext();
			// Unwraps context wrappers until an activity, or the last base context, is reached.
			while( c instanceof ContextWrapper && !(c instanceof Activity) )
				c = ((ContextWrapper) c).getBaseContext();
			// A dialog whose context leads to no activity counts as the top one's; a dialog of an
			// activity further down is passed over.
			if( d.isShowing() && (!(c instanceof Activity) || c == top().activity) )
				return d;
		}
		return null;
	}

	private static String title(Dialog d)
	{
		Context c = d.getContext();
		// alertTitle is looked up among the app's ids, then the platform's; when neither has it,
		// the window's own title is used instead.
		View t = d.findViewById(c.getResources().getIdentifier("alertTitle", "id", c.getPackageName()));
		if( t == null )
			t = d.findViewById(c.getResources().getIdentifier("alertTitle", "id", "android"));
		// The title view counts only while it is shown.
		CharSequence title = t instanceof TextView && t.isShown() ? ((TextView) t).getText() : d.getWindow().getAttributes().getTitle();
		// a window without a title of its own is named after its activity
		return title != null && title.length() > 0 && !title.toString().startsWith(c.getPackageName() + "/") ? "\"" + title + "\"" : "";
	}

	/** The top window's root view: the dialog's, else the activity's. */
	private View window()
	{
		Dialog d = dialog();
		// Commands search and draw from this root, so while a dialog shows, views of the activity
		// under it are never matched.
		return d != null ? d.getWindow().getDecorView() : top().activity.getWindow().getDecorView();
	}

	/**
	 * Prints the shown tree, two spaces deeper per listed level: class, id name, text or content
	 * description (newlines as \n) else the hint, checked state, disabled, a list's item count and
	 * a WebView's URL and links; rows of an AdapterView lead with their position.
	 */
	private void show(View v, String indent) throws Exception
	{
		if( !v.isShown() )
			return;
		ViewGroup g = v instanceof ViewGroup ? (ViewGroup) v : null;
		String id = idName(v);
		int shownChildren = 0;
		for( int i = 0; g != null && i < g.getChildCount(); i++ )
			if( g.getChildAt(i).isShown() )
				shownChildren++;
		// a plain unnamed wrapper of one view is left out
		boolean listed = g == null || id != null || shownChildren != 1 || g instanceof AdapterView || v.getParent() instanceof AdapterView;
		if( listed )
		{
			StringBuilder s = new StringBuilder(indent);
			if( v.getParent() instanceof AdapterView )
				s.append('[').append(((AdapterView<?>) v.getParent()).getPositionForView(v)).append("] ");
			Class<?> cls = v.getClass();
			// Anonymous classes have an empty simple name, so an anonymous LinearLayout subclass
			// prints as LinearLayout.
			while( cls.getSimpleName().isEmpty() )
				cls = cls.getSuperclass();
			s.append(cls.getSimpleName());
			if( id != null )
				s.append(' ').append(id);
			CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
			if( text != null && text.length() > 0 )
				s.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
			else if( v instanceof TextView && ((TextView) v).getHint() != null )
				s.append(" hint \"").append(((TextView) v).getHint()).append('"');
			if( v instanceof Checkable )
				s.append(((Checkable) v).isChecked() ? " checked" : " unchecked");
			if( !v.isEnabled() )
				s.append(" disabled");
			if( v instanceof AdapterView )
				s.append(" (").append(((AdapterView<?>) v).getCount()).append(" items)");
			if( v instanceof WebView )
				s.append(' ').append(url((WebView) v));
			say(s.toString());
			if( v instanceof WebView )
				for( String[] link : links((WebView) v) )
					say(indent + "  link \"" + link[1] + "\" " + link[0]);
		}
		// A wrapper left out passes its indent on unchanged, so its child appears at the wrapper's
		// level.
		for( int i = 0; g != null && i < g.getChildCount(); i++ )
			show(g.getChildAt(i), listed ? indent + "  " : indent);
	}

	/**
	 * Null for views without an id and for ids with no resource entry, where getResourceEntryName
	 * throws.
	 */
	private static String idName(View v)
	{
		try
		{
			return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
		}
		catch( Exception e )
		{
			return null;
		}
	}

	private static String url(WebView web)
	{
		// A WebView with no page gives the string "null", so callers can test prefixes without a
		// null check.
		return String.valueOf(web.getUrl());
	}

	/** The links {url, text} of the asset page a WebView shows. */
	private List<String[]> links(WebView web) throws Exception
	{
		List<String[]> links = new ArrayList<String[]>();
		String url = url(web), assets = "file:///android_asset/";
		if( !url.startsWith(assets) )
			return links;
		InputStream in = web.getContext().getAssets().open(url.substring(assets.length()).replaceAll("[?#].*", ""));
		// The \A delimiter makes the whole stream one token; an empty asset gives no token and so
		// no links.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String html = scanner.hasNext() ? scanner.next() : "";
		in.close();
		for( Matcher m = LINK.matcher(html); m.find(); )
			links.add(new String[] { m.group(1).matches("[a-z]+:.*") ? m.group(1) : url.replaceAll("[^/]*$", "") + m.group(1).trim(),
					m.group(2).replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim() });
		return links;
	}

	/** The views of a tree, breadth first: the shown ones, or all (for rows that are not attached). */
	private static List<View> all(View root, boolean shownOnly)
	{
		List<View> all = new ArrayList<View>();
		all.add(root);
		// The list grows while it is walked, giving breadth-first order; removing a hidden view
		// and stepping i back also drops its subtree, because its children were never added.
		for( int i = 0; i < all.size(); i++ )
		{
			View v = all.get(i);
			if( shownOnly && !v.isShown() )
				all.remove(i--);
			else
				for( int j = 0; v instanceof ViewGroup && j < ((ViewGroup) v).getChildCount(); j++ )
					all.add(((ViewGroup) v).getChildAt(j));
		}
		return all;
	}

	/** The first view of the tree whose id name, else whose text, is X. */
	private static View find(View root, String x, boolean shownOnly)
	{
		View byText = null;
		for( View v : all(root, shownOnly) )
		{
			if( x.equals(idName(v)) )
				return v;
			CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
			if( byText == null && text != null && text.toString().trim().equalsIgnoreCase(x) )
				byText = v;
		}
		return byText;
	}

	/**
	 * Same search as the commands use, but a miss becomes NotFound, which run prints as "no view
	 * X".
	 */
	private View view(String x)
	{
		View v = find(window(), x, true);
		if( v == null )
			throw new NotFound("no view " + x);
		return v;
	}

	private void click(String x, boolean longClick) throws Exception
	{
		View root = window(), v = find(root, x, true);
		if( v == null )
		{
			// With no matching view, links of the shown WebViews are tried, matched by text
			// ignoring case or by a URL ending in X.
			for( View web : all(root, true) )
				for( String[] link : web instanceof WebView ? links((WebView) web) : new ArrayList<String[]>() )
					if( link[1].equalsIgnoreCase(x) || link[0].endsWith(x) )
					{
						// a tap on a link: the page's client decides, else the view loads it; the
						// view's history (for back) gets the pages it showed
						ShadowWebView shadow = shadowOf((WebView) web);
						String from = url((WebView) web);
						// The shadow's history is read by reflection; the starting page is added
						// once so the list of shown pages starts with it.
						if( ReflectionHelpers.<List<?>> getField(shadow, "history").isEmpty() )
							shadow.pushEntryToHistory(from);
						// A client returning true has handled the link itself, and loadUrl is
						// skipped.
						if( shadow.getWebViewClient() == null || !shadow.getWebViewClient().shouldOverrideUrlLoading((WebView) web, link[0]) )
							((WebView) web).loadUrl(link[0]);
						// A new entry is added only when the URL actually changed.
						if( !from.equals(url((WebView) web)) )
							shadow.pushEntryToHistory(url((WebView) web));
						return;
					}
			throw new NotFound("no view " + x);
		}
		// a touch goes to the clickable view under it
		View target = v;
		// Climbs parents to the first one that takes this kind of click, such as a row around a
		// label; with none, the matched view itself gets the call. A disabled target is reported,
		// not clicked.
		while( !(longClick ? target.isLongClickable() : target.isClickable()) && target.getParent() instanceof View )
			target = (View) target.getParent();
		if( !(longClick ? target.isLongClickable() : target.isClickable()) )
			target = v;
		if( !target.isEnabled() )
			say(x + " is disabled");
		else if( longClick )
			target.performLongClick();
		else
			target.performClick();
	}

	/** Clicks a row (by position or by text) of the first list, grid, gallery or spinner on top, or of list L ("item L N"). */
	private void item(String x)
	{
		// If the first word is the id name of a shown AdapterView and more follows, only that view
		// is searched, with the rest as X: "item scores 2" picks row 2 of the view named scores.
		String[] w = x.split("\\s+", 2);
		View named = null;
		for( View v : all(window(), true) )
			if( v instanceof AdapterView && w.length > 1 && w[0].equals(idName(v)) )
				named = v;
		if( named != null )
			x = w[1];
		for( View v : named != null ? Collections.singletonList(named) : all(window(), true) )
		{
			if( !(v instanceof AdapterView) )
				continue;
			AdapterView<?> list = (AdapterView<?>) v;
			Adapter adapter = list.getAdapter();
			// All digits means a position; otherwise a row matches when its item's string form, or
			// any view of a freshly built row, equals X ignoring case.
			int pos = x.matches("\\d+") ? Integer.parseInt(x) : -1;
			for( int i = 0; pos < 0 && adapter != null && i < adapter.getCount(); i++ )
			{
				if( String.valueOf(adapter.getItem(i)).equalsIgnoreCase(x) )
					pos = i;
				// getView with no view to reuse builds a row that is not attached, so its views
				// are searched regardless of shown state.
				if( find(adapter.getView(i, null, list), x, false) != null )
					pos = i;
			}
			// No match, or a position past the count, moves on to the next AdapterView; NotFound
			// comes only after all have been tried.
			if( pos < 0 || adapter == null || pos >= adapter.getCount() )
				continue;
			// A spinner's selection is set first, so it shows the chosen item.
			if( list instanceof AbsSpinner )
				list.setSelection(pos);
			// getChildAt gives null for a row not currently laid out; performItemClick still gets
			// the position and id.
			View row = list.getChildAt(pos - list.getFirstVisiblePosition());
			list.performItemClick(row, pos, adapter.getItemId(pos));
			return;
		}
		throw new NotFound("no item " + x);
	}

	/**
	 * Draws the top window's root into an ARGB bitmap of its current size and writes
	 * target/screens/NAME.png, creating the folders, so NAME may include a subfolder. A root of
	 * zero size makes createBitmap throw, which run reports as an error.
	 */
	private void shot(String name) throws Exception
	{
		View root = window();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		say(file.getPath() + " " + root.getWidth() + "x" + root.getHeight());
	}

	/**
	 * Each reply is flushed at once, so a program reading the pipe sees it before sending the next
	 * command.
	 */
	private static void say(String s)
	{
		System.out.println(s);
		System.out.flush();
	}
}
