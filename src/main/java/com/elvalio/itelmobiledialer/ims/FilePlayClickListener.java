/*
 * Opens a message's attached file through ImsChatFragment.openFile when tapped, or shows a short
 * toast when the path no longer exists on disk.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.sweet_phone.bangla_lion.R;

import java.io.File;

final class FilePlayClickListener implements View.OnClickListener
{
	final ImsChatFragment owner;
	final String filePath;

	FilePlayClickListener(ImsChatFragment owner, String filePath)
	{
		this.owner = owner;
		this.filePath = filePath;
	}

	@Override
	public final void onClick(View view)
	{
		// A null path makes the click do nothing.
		if (filePath != null)
		{
			File file = new File(filePath);
			if (file.exists())
			{
				ImsChatFragment.openFile(owner, file);
			}
			else
			{
				Toast.makeText(owner.context.getApplicationContext(), R.string.file_does_not_exist, Toast.LENGTH_SHORT).show();
			}
		}

	}
}
