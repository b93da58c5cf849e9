/*
 * Holds one selectable interest tile and toggles its selection when tapped, storing the choice in
 * the click field of the matching InterestModel from the list passed to the constructor.
 */
package br.com.seldato.lynxly.presentation.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.InterestModel;

import java.util.List;

public class InterestAdapterViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener {

  private List<InterestModel> itemList;

  public TextView name;

  public ImageView img;

  public ImageView img_check;

  public InterestAdapterViewHolders(View itemView, List<InterestModel> itemList) {
    super(itemView);
    itemView.setOnClickListener(this);
    this.itemList = itemList;
    this.name = (TextView) itemView.findViewById(R.id.name);
    this.img = (ImageView) itemView.findViewById(R.id.img);
    this.img_check = (ImageView) itemView.findViewById(R.id.image_check);
  }

  @Override
  public void onClick(View view) {
    //VIEW IMAGE CHECK SELECTION
    if(this.img_check.getVisibility() == View.GONE) {
      this.img_check.setVisibility(View.VISIBLE);
      this.img.setAlpha(0.4f);
      this.itemList.get(getAdapterPosition()).click = 1;
    } else {
      this.img_check.setVisibility(View.GONE);
      this.img.setAlpha(1f);
      this.itemList.get(getAdapterPosition()).click = 0;
    }
  }
}
