/*
 * Fills each row of a list with a person's first name, formatted birth date and a gender icon,
 * taken from a list of BirthRecord objects. getView reuses recycled rows through a ViewHolder kept
 * in each row's tag, so the three child views are looked up only when a row is first inflated.
 */
package online.dalvalor.miroir3;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import androidx.core.content.res.ResourcesCompat;
import app.data.BirthRecord;

class PersonAdapter extends ArrayAdapter {
    private final Context context;
    private final List<BirthRecord> persons;
    private final int layoutId;
    private final LayoutInflater inflater;

    // === Constructor ===
    public PersonAdapter(Context context, List<BirthRecord> persons, int layoutId) {
        super(context, layoutId, persons);
        this.context = context;
        this.persons = persons;
        this.layoutId = layoutId;
        this.inflater = LayoutInflater.from(context);
    }

    // === Adapter overrides ===
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // Inflated without a parent, so the row layout's own size and margins from its parent
            // are not applied.
            convertView = inflater.inflate(layoutId, null);
            holder = new ViewHolder();

            holder.nameView = convertView.findViewById(R.id.noms);
            holder.dobView = convertView.findViewById(R.id.dob);
            holder.sexIcon = convertView.findViewById(R.id.img_sexe);

            // Stores the holder on the row so that, when the row is recycled, the tag branch can
            // read it instead of calling findViewById again.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BirthRecord entry = persons.get(position);

        holder.nameView.setText(entry.getFirstName());
        holder.dobView.setText(entry.getFormattedBirthDate());

        String gender = entry.getGender();
        // Only a gender of exactly "H" gets the male icon. Any other value, including null, gets
        // the female icon.
        Drawable icon = (gender != null && gender.compareTo("H") == 0)
                ? ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_male, null)
                : ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_female, null);

        holder.sexIcon.setImageDrawable(icon);

        return convertView;
    }

    // === ViewHolder container ===
    static class ViewHolder {
        TextView nameView;
        TextView dobView;
        ImageView sexIcon;
    }
}
