/*
 * Spinner listener that stores the chosen subject's id on the owning MokedActivity and then has
 * that activity rebuild its sub-subject spinner.
 */
package com.dalritro.jordanvalley;

import android.view.View;
import android.widget.AdapterView;

public final class MokedSpinnerListener implements AdapterView.OnItemSelectedListener
{

	public final MokedActivity mokedActivity;

	public MokedSpinnerListener(MokedActivity mokedActivity) {
		this.mokedActivity = mokedActivity;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// The spinner's adapter must hold SubjectItem objects, or this cast throws.
		MokedActivity.SubjectItem subjectItem = (MokedActivity.SubjectItem) parent.getItemAtPosition(position);
		mokedActivity.subjectId = subjectItem.getSubjectId();
		mokedActivity.setupSubSubjectSpinner();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{

	}
};
