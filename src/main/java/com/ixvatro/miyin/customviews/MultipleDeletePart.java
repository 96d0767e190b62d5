/*
 * Controls the bottom bar of a multi-select delete mode. The delete button reports
 * CMD_MULTIPLE_DELETE, and the all-select button alternates between CMD_MULTIPLE_ALL_SELECT and
 * CMD_MULTIPLE_CANEL. isAllSelect decides which of the two is sent, and updateBottomTools resets
 * it from the current counts while refreshing both labels.
 */
package com.ixvatro.miyin.customviews;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.ixvatro.miyin.R;
import com.ixvatro.miyin.obverser.ICallBackListener;

public class MultipleDeletePart
{

    private ICallBackListener mICallBackListener = null;
    
    private View multipleLayout = null;
    /**
     * 删除按钮
     */
    private Button deleteSelectButton = null;
    /**
     * 全选按钮
     */
    private Button allSelectButton = null;
    
    /**
     * Flipped on each all-select click and overwritten by updateBottomTools, so after an update it
     * matches the counts rather than the last click.
     */
    boolean isAllSelect = false;
    
    public MultipleDeletePart(View contentView , ICallBackListener iCallBackListener)
    {
        mICallBackListener = iCallBackListener;
       
        multipleLayout = contentView.findViewById(R.id.multiple_delete_layout);
        deleteSelectButton = (Button)contentView.findViewById(R.id.multiple_delete_yes);
        deleteSelectButton.setOnClickListener(onClickListener);
        
        allSelectButton = (Button)contentView.findViewById(R.id.multiple_all_select);
        allSelectButton.setOnClickListener(onClickListener);
    }
    
    
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        
        @Override
        public void onClick(View v)
        {
            // Only the delete and all-select buttons use this listener, so any other id is handled
            // as the all-select button.
            if(v.getId() == R.id.multiple_delete_yes)
            {
                mICallBackListener.excute(ICallBackListener.CMD_MULTIPLE_DELETE, null);
            }
            else
            {
                if(isAllSelect)
                {
                    isAllSelect = false;
                    mICallBackListener.excute(ICallBackListener.CMD_MULTIPLE_CANEL, null);
                }
                else
                {
                    isAllSelect = true;
                    mICallBackListener.excute(ICallBackListener.CMD_MULTIPLE_ALL_SELECT, null);
                }
            }
        }
    };
    
    public void setVisibility(int visibility)
    {
        multipleLayout.setVisibility(visibility);
    }
    
    public void setAllSelectButtonText(String text)
    {
        allSelectButton.setText(text);
    }
    
    public void setDeleteSelectButtonText(String text)
    {
        deleteSelectButton.setText(text);
    }
    public void updateBottomTools(Context context , int selectNum , int maxNum)
    {
        String formatStr;
        // Counts of 1000 or more are shown as ··· instead of digits; for example, 1200 selected
        // shows ···, while 999 shows 999.
        if(selectNum < 1000)
        {
            formatStr = String.valueOf(selectNum);
        }
        else
        {
            formatStr = "···";
        }
        setDeleteSelectButtonText(context.getString(R.string.delete_num , formatStr));
        // Fewer selected than maxNum offers select-all; otherwise the button offers cancel. For
        // example, 3 of 5 shows select-all, 5 of 5 shows cancel, and 0 of 0 also shows cancel.
        if(selectNum < maxNum)
        {
            setAllSelectButtonText(context.getString(R.string.allSelect));
            isAllSelect = false;
        }
        else
        {
            setAllSelectButtonText(context.getString(R.string.cancelAllSelect));
            isAllSelect = true;
        }
    }
}
