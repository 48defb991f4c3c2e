/*
 * An activity that lets the user build an avatar by gender and section, then returns the avatar's
 * id bytes as its result. Two spinners pick the gender and the section. Each change replaces the
 * container with an AvatarSectionFragment built from the gender position, a section index and the
 * avatar's id bytes. The fragment shows a grid of choices for one layer (section index + 2), edits
 * its own Avatar copy on each click, and hands the id back through applyAvatar. The female list
 * has no Beard, so female positions from Glasses on are moved up by one before they become section
 * indices. onResume loads an id passed in under AVATAR_ID.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ThemedSpinnerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norrato.cribbage.model.Avatar;
import com.norrato.cribbage.ui.AvatarComponentAdapter;
import com.norrato.cribbage.ui.AvatarImage;

import java.util.ArrayList;
import java.util.Arrays;

public class AvatarEditorActivity extends AppCompatActivity {

	/**
	 * Section names in spinner order: a male position plus 2 gives the avatar layer, so Head is
	 * layer 2 and Beard is layer 7.
	 */
	private static final String[] maleSections = new String[] { "Head", "Eyes", "Mouth", "Nose", "Hair", "Beard", "Glasses", "Necklace", "Shirt", "Background", "Pattern", "Pattern Color" };
	/**
	 * The same list without Beard, so from Glasses (position 5) on, a female position is one below
	 * the male position for the same section.
	 */
	private static final String[] femaleSections = new String[] { "Head", "Eyes", "Mouth", "Nose", "Hair", "Glasses", "Necklace", "Shirt", "Background", "Pattern", "Pattern Color" };

	/**
	 * The avatar whose id bytes Save returns; each fragment edits its own Avatar built from those
	 * bytes and copies each change back here through applyAvatar.
	 */
	protected Avatar avatar = new Avatar();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avatar_editor);

		avatar.setEnabled(true);

		final Button saveButton = (Button) findViewById(R.id.saveButton);
		if (saveButton != null) {
			saveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View btn) {
					// The id goes back under AVATAR_ID, the same key onResume reads from the
					// launching intent.
					Intent data = new Intent();
					data.putExtra("AVATAR_ID", avatar.getId());
					setResult(RESULT_OK, data);
					finish();
				}
			});
		}

		final Button cancelButton = (Button) findViewById(R.id.cancelButton);
		if (cancelButton != null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View btn) {
					Intent data = new Intent();
					setResult(RESULT_CANCELED, data);
					finish();
				}
			});
		}

		final Spinner genderSpinner = (Spinner) findViewById(R.id.genderSpinner);
		if (genderSpinner != null) {

			String[] genderStrings = new String[2];
			genderStrings[0] = "Male";
			genderStrings[1] = "Female";

			ArrayList<String> genderList = new ArrayList<String>(Arrays.asList(genderStrings));
			ThemedStringAdapter genderAdapter = new ThemedStringAdapter(genderSpinner.getContext(), genderList);

			genderSpinner.setAdapter(genderAdapter);

			genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					try {
						// Position 0 is Male and 1 is Female, matching the order of genderStrings.
						boolean male = position > 0 ? false : true;

						// The section list on show still follows the gender before this change.
						boolean wasMale = avatar.isMale();
						avatar.setMale(male);

						final Spinner sectionSpinner = (Spinner) findViewById(R.id.sectionSpinner);
						if (sectionSpinner != null) {

							// Read before the list is refilled; it can be -1 when nothing is
							// selected, which newInstance turns into 0.
							int currentSectionPosition = sectionSpinner.getSelectedItemPosition();

							if (sectionSpinner.getAdapter() instanceof ThemedStringAdapter) {

								ThemedStringAdapter adapter = (ThemedStringAdapter) sectionSpinner.getAdapter();
								if (adapter != null) {
									adapter.clear();

									if (avatar.isMale()) {
										adapter.addAll(Arrays.asList(maleSections));
									} else {
										adapter.addAll(Arrays.asList(femaleSections));

										// Switching from male, a position past Beard (5) steps
										// back one to the same name in the female list, and Beard
										// becomes Glasses. As a section, a female position from 5
										// on then moves one up, stepping past Beard (layer 7).
										if (wasMale && currentSectionPosition > 5) {
											currentSectionPosition -= 1;
											sectionSpinner.setSelection(currentSectionPosition);
										}
										if (currentSectionPosition + 2 >= 7)
											currentSectionPosition += 1;

									}
								}
							}

							// The gender spinner position is passed unchanged as the fragment's
							// gender index.
							getSupportFragmentManager().beginTransaction().replace(R.id.container, AvatarSectionFragment.newInstance(position, currentSectionPosition, avatar)).commit();

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

		}

		final Spinner sectionSpinner = (Spinner) findViewById(R.id.sectionSpinner);
		if (sectionSpinner != null) {
			// Starts with the male list; the gender listener and onResume refill it for the
			// current gender.
			ArrayList<String> sectionStrings = new ArrayList<String>(Arrays.asList(maleSections));
			ThemedStringAdapter sectionAdapter = new ThemedStringAdapter(sectionSpinner.getContext(), sectionStrings);
			sectionSpinner.setAdapter(sectionAdapter);

			sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					try {
						final Spinner genderSpinner = (Spinner) findViewById(R.id.genderSpinner);
						int genderPosition = genderSpinner.getSelectedItemPosition();
						// Example: female Shirt is position 7, and 7 + 2 >= 7, so it becomes
						// section 8 and layer 10, the same as male Shirt.
						int sectionPosition = position;

							// Female has one less factor so as an index we need to advance past the Beard factor if needed
						if (genderPosition == 1 && position + 2 >= 7)
							sectionPosition++;

						getSupportFragmentManager().beginTransaction().replace(R.id.container, AvatarSectionFragment.newInstance(genderPosition, sectionPosition, avatar)).commit();

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Deal with new avatar id passed in
		Intent intent = this.getIntent();
		if (intent != null) {
			if (intent.hasExtra("AVATAR_ID")) {
				byte[] avatarId = intent.getByteArrayExtra("AVATAR_ID");
				// Applied once, so a later resume keeps the edits made since.
				intent.removeExtra("AVATAR_ID");
				log("onResume customized avatar with id: " + CryptoUtils.toHex(avatarId));
				// A missing array or an id of 2 bytes or fewer is ignored and leaves the avatar
				// unchanged.
				if (avatarId != null && avatarId.length > 2) {
					avatar.setId(avatarId);

					Spinner genderSpinner = (Spinner) findViewById(R.id.genderSpinner);
					Spinner sectionSpinner = (Spinner) findViewById(R.id.sectionSpinner);

					if (genderSpinner != null && sectionSpinner != null) {

						// Maps the loaded gender back to spinner positions: 0 male, 1 female.
						int gender = avatar.isMale() ? 0 : 1;

						if (sectionSpinner.getAdapter() instanceof ThemedStringAdapter) {

							ThemedStringAdapter adapter = (ThemedStringAdapter) sectionSpinner.getAdapter();
							if (adapter != null) {
								adapter.clear();

								if (gender == 0) {
									adapter.addAll(Arrays.asList(maleSections));
								} else {
									adapter.addAll(Arrays.asList(femaleSections));
								}
							}
						}

						genderSpinner.setSelection(gender);
						// A loaded avatar always opens on the Head section, which is section 0 and
						// layer 2.
						sectionSpinner.setSelection(0);

						getSupportFragmentManager().beginTransaction().replace(R.id.container, AvatarSectionFragment.newInstance(gender, 0, avatar)).commit();

					}

				}
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Copies a fragment's edited id bytes into the activity's avatar, so Save returns the latest
	 * choice.
	 */
	private void applyAvatar(Avatar theAvatar) {
		avatar.setId(theAvatar.getId());
	}

	/**
	 * Shows one section's grid of component choices with a preview. All its input comes from the
	 * argument bundle, so a recreated fragment rebuilds the same view.
	 */
	public static class AvatarSectionFragment extends Fragment {

		public AvatarSectionFragment() {
		}

		public static AvatarSectionFragment newInstance(int genderPosition, int sectionPosition, Avatar avatar) {
			// A spinner with no selection reports -1, so negative positions fall back to the first
			// section.
			if (sectionPosition < 0)
				sectionPosition = 0;

			AvatarSectionFragment fragment = new AvatarSectionFragment();
			Bundle args = new Bundle();
			args.putInt("gender_index", genderPosition);
			args.putInt("section_number", sectionPosition);
			// Only the id bytes are stored; onCreateView builds a separate Avatar from them.
			args.putByteArray("avatar", avatar.getId());
			log("Fragment args: " + args);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {

			final int currentGenderPosition = getArguments().getInt("gender_index");

			final int sectionNumber = getArguments().getInt("section_number");
			byte[] avatarId = getArguments().getByteArray("avatar");
			final Avatar avatar = new Avatar(avatarId);

			log("onCreateView avatar: " + avatar);

			// Integer division by 4 gives the skin colour index, so head 9 gives 2; the floor call
			// does not change the result.
			final int skinColorIndex = (int) Math.floor(avatar.getHead()/4);

			View rootView = inflater.inflate(
					R.layout.fragment_avatar_editor, container, false);

			final AvatarImage imageView = (AvatarImage)rootView.findViewById(R.id.section_avatar);
			imageView.setAvatar(avatar);

			// Section is the factor index, so add 2 to get the layer
			log("Section: " + sectionNumber);
			final int layer = sectionNumber + 2;

			final GridView gridview = (GridView) rootView.findViewById(R.id.gridview);
			gridview.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

			AvatarComponentAdapter componentAdapter = new AvatarComponentAdapter(getContext(), sectionNumber, currentGenderPosition, skinColorIndex);

			gridview.setAdapter(componentAdapter);

			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

					// On the Head grid, the clicked position is the new head, so the skin index
					// follows the new choice rather than the stored head.
					int head = layer == 2 ? position : avatar.getHead();
					final int skinColorIndex = (int) Math.floor(head/4);
					log("Grid item click position: " + position + " headIndex: " + head + " skinColorIndex: " + skinColorIndex);

					if (Avatar.needsSkinColorIndex(layer)) {
						// Skin-dependent parts store the skin index plus 1 in the tens and the
						// choice in the units: skin 2 and position 3 give 33, which is then
						// narrowed to a byte.
						int finalPosition = (skinColorIndex+1) * 10 + position;
						avatar.setValueForFactor(layer, (byte) finalPosition);
						log("Layer needs skin adjustment from position: " + position + " to new: " + finalPosition);
					} else {
						avatar.setValueForFactor(layer, (byte) position);
					}

					// We need to update the mouth and nose skin lookups now
					if (layer == 2) {
						int nose = avatar.getNose();
						int mouth = avatar.getMouth();
						// Each part keeps its units digit and takes the new skin tens, so nose 33
						// with new skin 0 becomes 13.
						int remainder = (int) (nose - (Math.floor(nose / 10) * 10));
						int remainder2 = (int) (mouth - (Math.floor(mouth / 10) * 10));

						AvatarComponentAdapter ca = (AvatarComponentAdapter) gridview.getAdapter();
						// Here the grid is the Head grid, and its adapter also receives the new
						// skin index.
						ca.setSkinColorIndex(skinColorIndex);

						avatar.setNose((byte) ((skinColorIndex + 1) * 10 + remainder));
						avatar.setMouth((byte) ((skinColorIndex + 1) * 10 + remainder2));
						log("Skin changed, adjusting nose/mouth from old: " + remainder + " / " + remainder2 + " to: " + avatar.getNose() + " / " + avatar.getMouth());
					}

					// Refreshes the preview, then copies the id to the activity so Save sees the
					// change.
					imageView.setAvatar(avatar);
					((AvatarEditorActivity) getActivity()).applyAvatar(avatar);

					log("Grid Section " + sectionNumber + " genderIndex: " + currentGenderPosition + " Selected Position: " + position + " new Avatar: " + avatar);
				}
			});

			return rootView;
		}
	}

	/**
	 * Closed spinner rows use avatar_spinner_item. Drop-down rows are inflated through the Helper,
	 * so they follow the drop-down theme the spinner sets.
	 */
	private static class ThemedStringAdapter extends ArrayAdapter<String> implements ThemedSpinnerAdapter {
		private final Helper helper;

		public ThemedStringAdapter(Context context, ArrayList<String> longStrings) {
			super(context, R.layout.avatar_spinner_item, longStrings);
			helper = new Helper(context);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View view;

			// Reuses a recycled row when one is given; otherwise inflates a new simple_list_item_1
			// row.
			if (convertView == null) {
				// Inflate the drop down using the helper's LayoutInflater
				LayoutInflater inflater = helper.getDropDownViewInflater();
				view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			} else {
				view = convertView;
			}

			((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position));

			return view;
		}

		@Override
		public Resources.Theme getDropDownViewTheme() {
			return helper.getDropDownViewTheme();
		}

		@Override
		public void setDropDownViewTheme(Resources.Theme theme) {
			helper.setDropDownViewTheme(theme);
		}
	}

	/**
	 * Writes debug text under the AvatarEditor tag; null or empty text is dropped.
	 */
	public static void log(String text) {
		if (text != null && text.length() > 0)
		{
			Log.d("AvatarEditor", text);
		}
	}
}
