/*
 * Builds a scrollable grid of TextViews from a flat string array. A header row of cols cells takes
 * strings[0..cols-1] and sits above a vertically scrolling body of rows-1 data rows, all inside a
 * horizontal scroll view. The cell in data row r and column c shows strings[r*cols + c], is stored
 * at that index in cells, and is colored by types[r-1]. After building, the constructor measures
 * the cells to equalize each column's header and data width. It records the overall size in the
 * static totalWidth and totalHeight, which every new table overwrites.
 */
package mag.com.infotel.trial;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class TableBuilder implements View.OnClickListener {

	private TableLayout root;
	private TableLayout container;
    /**
     * Capacity limits: cols at most 10, rows at most 22, and rows*cols at most 210, since data
     * cell indexes run up to rows*cols-1 and rows[] is indexed by row number.
     */
    private TextView [] headerCells = new TextView[10];
    public TextView [] cells = new TextView[210];

    public TableRow rows[] = new TableRow[22];
    private TableLayout headerTable;
    private TableRow headerRow;
    private TableLayout dataTable;
    /**
     * Static, so all TableBuilder instances share these sizes; construction resets totalHeight to
     * 16 before summing.
     */
    public static int totalWidth = 0;
    public static int totalHeight = 10;
    public int textSize = 10;
    /**
     * Reallocated for each data row; after construction it holds the last row's spacers.
     */
    TextView[] spacers;

	
    int gridColor = 0xFFBEBCAF;
    int headerColor = 0x99ECE9D8;
    
	 /**
	  * strings must hold cols header labels followed by cols labels per data row. types needs one
	  * entry per data row (rows-1 entries), indexed from 0.
	  */
	 public TableBuilder(Context context, int cols, int rows, String strings[], int[] types, int txtSize) {
		 
         textSize = txtSize;
         root = null;

         
         // Reused as the layout params of the header row and every data row.
         LinearLayout.LayoutParams scrollViewLayoutParams = new LinearLayout.LayoutParams(
                 LinearLayout.LayoutParams.MATCH_PARENT,
                 LinearLayout.LayoutParams.WRAP_CONTENT);
         scrollViewLayoutParams.setMargins(1,1,0,0);

         LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 
            LinearLayout.LayoutParams.WRAP_CONTENT); 
         textViewLayoutParams.setMargins(2,2,2,2);

         // A single instance shared by all header and data cells: weight 0.5 with a 1-pixel right
         // and bottom margin.
         TableRow.LayoutParams tableRowLayoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f);
          tableRowLayoutParams.setMargins(0,0,1,1);

         /* Create a ScrollView */
         HorizontalScrollView scrollHorizontal = new HorizontalScrollView(context);

         root = new TableLayout(context);
         root.setOrientation(LinearLayout.VERTICAL);

         container = new TableLayout(context);
         container.setOrientation(LinearLayout.VERTICAL);
         container.setBackgroundColor(Color.WHITE);
         
         /* Create table header first line headers*/
         headerTable = new TableLayout(context);
         headerTable.setOrientation(LinearLayout.VERTICAL);
         headerTable.setLayoutParams(textViewLayoutParams);

         // root holds a horizontal scroll view whose container stacks the header table above a
         // vertical ScrollView of data rows. The header therefore scrolls sideways with the data
         // but stays fixed when the data scrolls vertically.
         root.addView(scrollHorizontal);
         scrollHorizontal.addView(container);
         container.addView(headerTable);

         headerRow = new TableRow(context);
         headerRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
         headerRow.setBackgroundColor(Color.WHITE);
         headerTable.addView(headerRow);

         /* Creating header cells */
         for (int i = 0; i < cols; i++) {
             // A 1-pixel-wide spacer in gridColor precedes each header cell as a column separator.
             // Heights are textSize*2-1 pixels, e.g. 19 for textSize 10.
             TextView space = new TextView(context);
             space.setGravity(Gravity.CENTER);
             space.setWidth(1);
             space.setHeight(textSize*2-1);
             space.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
             space.setBackgroundColor(gridColor);
             headerRow.addView(space);
             headerCells[i] = new TextView(context);
             headerCells[i].setGravity(Gravity.CENTER);
             headerCells[i].setId(i);
             headerCells[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
             headerCells[i].setText(strings[i]);
             headerCells[i].setTextColor(Color.BLACK);
             headerCells[i].setBackgroundColor(headerColor);
             headerCells[i].setHeight(textSize*2-1);
             headerCells[i].setLayoutParams(tableRowLayoutParams);
             headerRow.addView(headerCells[i]);
             headerRow.setLayoutParams(scrollViewLayoutParams);
         }

         ScrollView scrollView = new ScrollView(context);

         container.addView(scrollView);

         dataTable = new TableLayout(context);
         dataTable.setOrientation(LinearLayout.VERTICAL);
         dataTable.setBackgroundColor(gridColor);
         scrollView.addView(dataTable);

         totalHeight = 16;
        /* Create data table rows */
         for(int i = 1 ; i < rows; i++){
        	 
             // Row 0 is the header, so data rows start at index 1 and this.rows[0] stays null.
             this.rows[i] = new TableRow(context);
             this.rows[i].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
             this.rows[i].setBackgroundColor(Color.WHITE);
             dataTable.addView(this.rows[i]);
             int cellHeight = 0;
             int maxheight = 0;
             spacers = new TextView[cols+1];
             for(int j = 0; j < cols; j++) {
            	 
                 // Flat cell index, e.g. with 3 columns, row 2 column 1 is 1+2*3 = 7. Header ids
                 // run 0..cols-1 and data ids start at cols, so no two cells share an id.
                 int ii = (j + i*cols);
            	 spacers[j] = new TextView(context);
            	 spacers[j].setGravity(Gravity.CENTER);
            	 spacers[j].setWidth(1);
                 spacers[j].setBackgroundColor(gridColor);
                 this.rows[i].addView(spacers[j]);
                 cells[ii] = new TextView(context);
                 cells[ii].setId(ii);
                 cells[ii].setGravity(Gravity.CENTER);
                 this.rows[i].setLayoutParams(scrollViewLayoutParams);
                 cells[ii].setLayoutParams(tableRowLayoutParams);
                 if (j == 2) {
                     cells[ii].setTypeface(Typeface.SANS_SERIF);
                     cells[ii].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                 }
                 else {
                     cells[ii].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                 }
                 cells[ii].setText(strings[ii]);
                 cells[ii].setBackgroundColor(headerColor);
                 // A types value of 2 or 3 gives the whole row its own background color; any other
                 // value keeps headerColor.
                 if ((types[i-1] == 2) )
                	 cells[ii].setBackgroundColor(0xCC99FF99);
                 if ((types[i-1] == 3) )
                	 cells[ii].setBackgroundColor(0xEEFFCCCC);
                 if (!((types[i-1]==3)) & !((types[i-1]==2))) 
                	 cells[ii].setBackgroundColor(headerColor);
                 cells[ii].setTextColor(Color.BLACK);
                 this.rows[i].addView(cells[ii]);
                 // measure(0,0) asks for the unconstrained natural size before layout; the row's
                 // spacers are then stretched to its tallest cell.
                 cells[ii].measure(0, 0);
                 cellHeight = cells[ii].getMeasuredHeight();
                 if (maxheight < cellHeight) maxheight = cellHeight;
             }

             for (int j=0; j< cols; j++){
            	 spacers[j].setHeight(maxheight);
             }
             totalHeight+=maxheight;
         }


         // Adds five times totalHeight/rows using integer division, e.g. rows 4 and totalHeight 76
         // add 19*5 = 95, giving 171.
         totalHeight+=(totalHeight/rows)*5;
         // Width starts at 6 pixels per column, and the loop below adds each column's final width.
         totalWidth = cols*6; 
        
        
        // Compares each column's widest data cell with its header cell. For example, data widths
        // 40 and 55 under a 50-wide header set the header to 55 and add 55 to totalWidth.
        for (int col=0; col< cols; col++){
        	int maxwidth = 0;
        	for (int row=1; row<rows; row++){
        		int cellnum = row*cols+col;
        		cells[cellnum].measure(0, 0);
        		int cell_width = cells[cellnum].getMeasuredWidth();
        		if (maxwidth<=cell_width){
        			maxwidth=cell_width;
        		}
        		
        	}
    		headerCells[col].measure(0, 0);
        	// This is the first data row's cell in this column. When the header is at least as
        	// wide as every data cell, that cell, if the table has data rows, is widened to the
        	// header width. Otherwise the header is widened to the widest data cell.
        	int headcellnum = col + 1*cols;
        	int headcell_width = headerCells[col].getMeasuredWidth();
        	if (maxwidth>headcell_width){
        		headerCells[col].setWidth(maxwidth);
        		totalWidth+= maxwidth;
        	}
        	else{
        		if (rows > 1) cells[headcellnum].setWidth(headcell_width);
        		totalWidth+= headcell_width;        		
        	}

        }
	}

	 /**
	  * Returns the outer TableLayout for the caller to place in its own layout.
	  */
	 public View getRoot() {
	        return root;
	    }
	        
    @Override
    public void onClick(View arg0) {
    }


}
