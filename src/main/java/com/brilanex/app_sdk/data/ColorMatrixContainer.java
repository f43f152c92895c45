/*
 * Keeps a list of named 4x4 color matrices, most recently added first, together with the matrix
 * currently in use, and saves through the inherited save() after every add, removal or change of
 * the active one. Each ColorMatrix reads and writes its name and sixteen cells from a color_matrix
 * layout, where R.id.matrix holds four rows of four TextViews. It can also flatten itself to a
 * row-major array or a brace string. copy takes state from a loaded instance.
 */
package com.brilanex.app_sdk.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilanex.app_sdk.R;

import java.io.Serializable;
import java.util.ArrayList;

public class ColorMatrixContainer extends PreferencesObject<ColorMatrixContainer> implements Serializable
{
	public static class ColorMatrix implements Serializable
	{
		private static final long serialVersionUID = -6660525944698492490L;
		
		public static final float[][] UnitMatrix = new float[][]{{1, 0, 0, 0},
																 {0, 1, 0, 0},
																 {0, 0, 1, 0},
																 {0, 0, 0, 1}};
		public static final String UnitMatrixName = "UnitMatrix";
		
		public static final float[][] DefaultMatrix = new float[][]{{1,   0,   0,   0},
													 {0,   1,   0,   0},
													 {-0.1f, -0.4f, 1.5f, 0},
													 {0,   0,   0,   1}};
		public static final String DefaultMatrixName = "All device generic CM";
		
		/**
		 * A default instance holds its own copy of DefaultMatrix. The two-argument constructor
		 * and getView keep the array they are given, not a copy.
		 */
		private float[][] mMatrix = {DefaultMatrix[0].clone(), DefaultMatrix[1].clone(), DefaultMatrix[2].clone(), DefaultMatrix[3].clone()};
		private String mName = DefaultMatrixName;
				
		public ColorMatrix()
		{
			
		}
		
		public ColorMatrix(String name, float[][] matrix)
		{
			mMatrix = matrix;
			mName = name;
		}
		
		/**
		 * Expects R.id.matrix to hold four rows of four TextViews. The name is set first. A cell
		 * that fails to parse leaves the matrix unchanged and returns false.
		 */
		public boolean fromView(ViewGroup v)
		{
			mName = ((TextView) v.findViewById(R.id.name)).getText().toString();
			ViewGroup vMatrix = (ViewGroup) v.findViewById(R.id.matrix);
			float[][] parsed = new float[4][4];
			
			try
			{
				for (int i=0; i < 4; i++)
				{
					ViewGroup vRow = (ViewGroup) vMatrix.getChildAt(i);
					for (int j=0; j <4; j++)
					{
						TextView tv = (TextView) vRow.getChildAt(j);
						parsed[i][j] = Float.parseFloat(tv.getText().toString());
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return false;
			}
			mMatrix = parsed;
			return true;
		}
		
		/**
		 * Keeps the passed matrix as its own, then inflates the layout and fills it through
		 * updateView.
		 */
		public View getView(float[][] matrix, Context context)
		{
			mMatrix = matrix;
			
			View v = LayoutInflater.from(context).inflate(R.layout.color_matrix, null);

			updateView(v);
			
			return v;
		}
		
		/**
		 * Each cell shows Float's string form, so -0.1f appears as "-0.1"; an exception stops
		 * filling and is only printed.
		 */
		public void updateView(View v)
		{
			((TextView) v.findViewById(R.id.name)).setText(mName);
			ViewGroup vMatrix = (ViewGroup) v.findViewById(R.id.matrix);
			
			try
			{
				for (int i=0; i < 4; i++)
				{
					ViewGroup vRow = (ViewGroup) vMatrix.getChildAt(i);
					for (int j=0; j <4; j++)
					{
						TextView tv = (TextView) vRow.getChildAt(j);
						tv.setText(mMatrix[i][j] + "");
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}	
		}
		
		/**
		 * Matches on name and every cell, walking this matrix's dimensions. It overloads rather
		 * than overrides equals(Object), so it is picked only where the argument's static type is
		 * ColorMatrix, as in remove.
		 */
		public boolean equals(ColorMatrix m)
		{
			if (m == null || !m.mName.equals(mName))
				return false;
			
			for (int i = 0 ; i < mMatrix.length ; i++)
				for (int j = 0 ; j < mMatrix[i].length ; j++)
					if (m.mMatrix[i][j] != mMatrix[i][j])
						return false;
					
			return true;
		}

		public String getName()
		{
			return mName;
		}

		public void setName(String name)
		{
			this.mName = name;
		}

		/**
		 * Row-major flattening: cell [i][j] lands at index i*4+j, so mMatrix[2][1] becomes
		 * fMatrix[9].
		 */
		public float[] getFloatMatrix()
		{
			float[] fMatrix = new float[16];
			int fMatrixIndex = 0;
			for (int i=0 ; i < mMatrix.length; i++)
			{
				for (int j=0 ; j < mMatrix[i].length ; j++)
				{
					fMatrix[fMatrixIndex++] = mMatrix[i][j];
				}
			}
			return fMatrix;
		}

		public String getMatrixString()
		{
			final StringBuilder sb = new StringBuilder(64);
			try
			{
				sb.append("{ ");
				for (int i = 0 ; i < 4 ; i++)
				{
					sb.append("{ ");
					for (int j = 0 ; j < 4 ; j++)
					{
						sb.append(mMatrix[i][j] + ", ");
					}
					// Removes the space after the last cell, so a unit-matrix row reads "{ 1.0,
					// 0.0, 0.0, 0.0,}, ".
					sb.delete(sb.length()-1, sb.length());
					sb.append("}, ");
				}
				// The closing brace then follows the last row's comma, so the unit matrix ends
				// with "1.0,},}".
				sb.delete(sb.length()-1, sb.length());
				sb.append("}");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return sb.toString();
		}
	}
	
	private static final long serialVersionUID = -3523677282074963142L;
	
	private ArrayList<ColorMatrix> mColorMatrixArray = new ArrayList<ColorMatrix>();
	private ColorMatrix mActiveColorMatrix = new ColorMatrix();

	public int size()
	{
		return mColorMatrixArray.size();
	}

	public ColorMatrix get(int i)
	{
		return mColorMatrixArray.get(i);
	}

	/**
	 * Moves the matrix to the front: the first equal entry is removed (which also saves) and the
	 * new one is inserted at index 0, so entries equal by name and cells do not pile up.
	 */
	public void add(ColorMatrix cm)
	{
		remove(cm);
		mColorMatrixArray.add(0, cm);
		save();
	}
	
	/**
	 * Returns the removed entry, or null when none matches.
	 */
	public ColorMatrix remove(ColorMatrix cm)
	{
		for (int i = 0 ; i < mColorMatrixArray.size() ; i++)
		{
			if (mColorMatrixArray.get(i).equals(cm))
			{
				return remove(i);
			}
		}
		return null;
	}
	
	public ColorMatrix remove(int index)
	{
		ColorMatrix cm = mColorMatrixArray.remove(index);
		save();
		return cm;
	}

	public ColorMatrix getActiveColorMatrix()
	{
		return mActiveColorMatrix;
	}

	public void setActiveColorMatrix(ColorMatrix matrix)
	{
		this.mActiveColorMatrix = matrix;
		save();
	}

	/**
	 * A new container lists only its default active matrix, the same object in both places.
	 */
	public ColorMatrixContainer()
	{
		super("Brilanex_preferences");
		mColorMatrixArray.add(mActiveColorMatrix);
	}

	@Override
	public void copy(ColorMatrixContainer data)
	{
		if (data == null)
			return;
		
		// A null or empty incoming list keeps the current one; otherwise the incoming list and
		// active matrix objects are taken over as they are, not copied.
		if (data.mColorMatrixArray != null && !data.mColorMatrixArray.isEmpty())
			mColorMatrixArray = data.mColorMatrixArray;
		
		if (data.mActiveColorMatrix != null)
			mActiveColorMatrix = data.mActiveColorMatrix;
	}
}
