/*
 * Hosts the editor fragment that matches the section currently being edited, which it reads from
 * the shared WebServicesManager rather than from the intent. On first creation it picks the
 * fragment class from the section's view type, hands it the intent extras and sets a matching
 * header title. After recreation it finds the fragment the FragmentManager restored. The confirm
 * menu action is forwarded to the fragment's onDoneButton, and the Up action closes the screen.
 */
package com.lanranor.android.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lanranor.android.R;
import com.lanranor.android.fragments.EditImagesSectionFragment;
import com.lanranor.android.fragments.EditLinkSectionFragment;
import com.lanranor.android.fragments.EditQuoteSectionFragment;
import com.lanranor.android.fragments.EditSectionFragment;
import com.lanranor.android.fragments.EditTextSectionFragment;
import com.lanranor.android.fragments.EditVideoSectionFragment;
import com.lanranor.android.model.WebServicesManager;
import com.lanranor.android.model.objects.Section;
import com.lanranor.android.widget.SectionFactory;

public class EditActivity extends AbstractActivity  {
	private EditSectionFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.std_activity);

		setRightButtonText(R.string.btn_done);

		FragmentManager fragmentManager = getFragmentManager();

		// A saved state means the FragmentManager has already re-added the fragment, so adding a
		// new one here would stack a second editor in the same container.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			
			WebServicesManager webServicesManager = WebServicesManager
					.getInstance(this);
	
			Section section = webServicesManager.getEditingSection();			
			
			// View types: 4 link, 5 text, 7 quote, 8 video, 9 images
			int type = SectionFactory.getItemViewType(section.getSectionClass());
			if (type == 4) {
				mFragment = new EditLinkSectionFragment();
				setHeaderTitle(R.string.section_link);
			} else if (type == 5) {
				// Text sections keep the default header, so unlike the other branches no title is
				// set here.
				mFragment = new EditTextSectionFragment();
			} else if (type == 7) {
				mFragment = new EditQuoteSectionFragment();
				setHeaderTitle(R.string.section_quote);
			} else if (type == 8) {
				mFragment = new EditVideoSectionFragment();
				setHeaderTitle(R.string.section_video);
			} else if (type == 9) {
				mFragment = new EditImagesSectionFragment();
				setHeaderTitle(R.string.section_images);
			}

			// Any other view type leaves mFragment null, so no fragment is added and the confirm
			// action does nothing.
			if (mFragment != null ) {
				mFragment.setArguments(extras);
	
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				fragmentTransaction.add(R.id.fragment, mFragment);
				fragmentTransaction.commit();
			}
		} else {
			mFragment = (EditSectionFragment) fragmentManager.findFragmentById(R.id.fragment);
		}
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		// Cancelled is the default result, so leaving through Up or Back reports no change unless
		// the fragment sets another result.
		setResult(RESULT_CANCELED);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_confirm, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.action_confirlm) {
			// The guard covers section types that got no fragment.
			if (mFragment != null ) {
				mFragment.onDoneButton();
			}			
		}
		
		return super.onOptionsItemSelected(item);
	}

}
