/*
 * Turns each MeterReading into one list row. A fresh compteur_item view is inflated per call. Its
 * five text views get the meter number, a volume in m3, the current date with optional RSSI, the
 * set alarm labels and a fixed radio type. The row background shows whether any alarm is set.
 */
package app.meter.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.briraro.managerhrs.R;

import app.model.MeterReading;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Adaptateur associé à la liste des compteurs
 */
public class MeterListAdapter extends ArrayAdapter<MeterReading> {

    public Context context; // context de l'application
    public LayoutInflater inflater; // gestion des layout

    /**
     * Holds the row's five TextViews and is stored as the row view's tag.
     */
    public class ViewHolder {
        public TextView counterNumber; // numéro du compteur
        public TextView currentIndex; // index courant
        public TextView dateTime; // date et heure
        public TextView alarms; // alarmes
        public TextView radioType; // type de capteur
    }

    /**
     * Constructeur
     *
     * @param context  context de l'application
     * @param textView identifiant de ressource transmis à l'ArrayAdapter
     * @param elements liste des objets MeterReading
     */
    public MeterListAdapter(Context context, int textView, List<MeterReading> elements) {
        // ArrayAdapter keeps elements, which getItem reads by position.
        super(context, textView, elements);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // Inflates a new row on every call with no parent, so the convertView passed in is never
        // reused.
        convertView = inflater.inflate(R.layout.compteur_item, null);

        // gestion des items
        viewHolder = new ViewHolder();
        viewHolder.counterNumber = convertView.findViewById(R.id.txtNumCompteur);
        viewHolder.currentIndex = convertView.findViewById(R.id.txtIndexCourant);
        viewHolder.dateTime = convertView.findViewById(R.id.txtDateHeure);
        viewHolder.alarms = convertView.findViewById(R.id.txtDefaults);
        viewHolder.radioType = convertView.findViewById(R.id.txtTypeRadio);
        convertView.setTag(viewHolder);

        // récupération de l'objet concerné
        MeterReading meterResponse = getItem(position);

        // si l'objet existe
        if (meterResponse != null) {

            // listing des éventuelles alarmes
            String alarmes = "";
            // Each set flag adds its label plus a "+" separator. With persistence and fraud set,
            // the string becomes the persistence label, "+", the fraud label and a trailing "+"
            // that is cut below.
            if (meterResponse.persistence)
                alarmes = context.getResources().getString(R.string.alarme_persistance) + "+";
            if (meterResponse.persistenceInProgress)
                alarmes = alarmes + context.getResources().getString(R.string.alarme_persistance_en_cours) + "+";
            if (meterResponse.backflow)
                alarmes = alarmes + context.getResources().getString(R.string.alarme_retour) + "+";
            if (meterResponse.fraud)
                alarmes = alarmes + context.getResources().getString(R.string.alarme_fraude) + "+";
            if (meterResponse.sensorFault)
                alarmes = alarmes + context.getResources().getString(R.string.alarme_defaut_capteur) + "+";
            // Drops the trailing separator; a string still empty here selects the OK background.
            if (alarmes.length() > 0)
                alarmes = alarmes.substring(0, alarmes.length() - 1);

            // calcul du volume
            double volume = (meterResponse.index * meterResponse.pulseWeight / 1000.0);

            // formatage date
            String dateFormat = "";
            try {
                // Formats the moment the row is built, not a reading time, as two-digit day, month
                // and year; if formatting throws, the date stays empty.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy", Locale.FRANCE);
                dateFormat = sdf.format(new Date());
            } catch (Exception e) {
            }

            // RSSI si renseigné
            if (meterResponse.rssi != 0) {
                // A zero RSSI counts as unset; a value of -72 appends " RSSI:-72".
                dateFormat = dateFormat + " RSSI:" + meterResponse.rssi;
            }

            // récupération des données à afficher
            viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.counterNumber.setText(meterResponse.number);
            // Volume is index times pulseWeight divided by 1000.0, so index 12500 with weight 10
            // shows "125.0 m3".
            viewHolder.currentIndex.setText(String.valueOf(volume) + " m3");
            viewHolder.dateTime.setText(dateFormat);
            viewHolder.alarms.setText(alarmes);
            viewHolder.radioType.setText("HOM");

            // fond de la ligne selon présence alarmes
            if (!alarmes.isEmpty())
                convertView.setBackgroundColor(context.getResources().getColor(R.color.listItemWarmError));
            else
                convertView.setBackgroundColor(context.getResources().getColor(R.color.listItemWarmOK));

        }
        // A null item returns the inflated row with layout defaults and no background colour set.
        return convertView;
    }
}
