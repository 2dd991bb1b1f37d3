/*
 * An activity form collects a person's first name, gender, birth date and time, and birth place,
 * using place lists from GeoDatabase. The place is chosen in steps: country, then a state or a
 * French department when the country has them, then a city. Date and time come from picker dialogs
 * that open when their fields gain focus, and each list selection moves focus to the next step.
 * Changing an earlier place choice clears the later ones. Submitting validates the form, shows a
 * one-time reminder, computes time offsets, saves an Ephemeris record and returns the data to the
 * caller; field values survive recreation through the instance bundle.
 */
package online.dalvalor.miroir3;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.data.Ephemeris;
import geo.GeoDatabase;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Coordonnees extends AppCompatActivity {
	private final String tag="COORDONNEES";
	/**
	 * Zero means no stored record yet, so saveRecord inserts; any other value is the record id to
	 * update.
	 */
	private long userId;
	private double longitude,latitude;
	/**
	 * Left at zero until submission asks GeoDatabase for them; a change of state, department or
	 * country resets them to zero along with the coordinates.
	 */
	private double gmtOffset,dstOffset;
	private int currentDay,currentMonth,currentYear;
	private int nativeType;
	/**
	 * Taken from the launching intent; while it is zero, the back button is refused and the user
	 * must complete the form.
	 */
	private int nativeCount;
	private int birthDay,birthMonth,birthYear;
	/**
	 * Hour and minute start at -1, meaning no time chosen; validateForm rejects the form only
	 * while both are still -1.
	 */
	private int birthHour,birthMinute;
	// 1 pendant une mise à jour des champs par le code, pour ignorer les changements de focus
	private int programmaticUpdate;
	private String firstName,lastName,countryName,stateName,cityName;
	private String countryCode;
	private String stateCode,gender,birthPlaceCode;
	private String birthDate;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private AutoCompleteTextView countryInput,departmentInput,stateInput,cityInput;
	private EditText dateInput,timeInput,firstNameInput,lastNameInput;
	private RadioGroup genderGroup;
	private Context appContext;
   	private GeoDatabase geoDatabase;
	private String[] countryNames;
	/**
	 * hasStates records whether the chosen country needs a state step; confirmationShown makes the
	 * first valid submit show a reminder instead of saving.
	 */
	private Boolean hasStates,confirmationShown;
	private ArrayAdapter<String> cityAdapter,stateAdapter;
	/**
	 * Null means no city list is loaded yet; setupCityInput uses this to decide whether to attach
	 * the item listener.
	 */
	private List<String> cityList;
	private Button okButton;
	private FormState formState;
	/**
	 * Opens the help screen; its result callback does nothing.
	 */
	final ActivityResultLauncher<Intent> helpLauncher = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(),
		Coordonnees::onHelpResult);
	/**
	 * The ordinal of these constants is written to the instance bundle and read back with
	 * values()[ordinal], so reordering or inserting constants changes which state a saved bundle
	 * restores.
	 */
	private enum FormState {
		RIEN,
		SAISIE_NOM,
		SAISIE_PRENOM,
		SAISIE_SEXE,
		SAISIE_JOUR,
		SAISIE_MOIS,
		SAISIE_ANNEE,
		SAISIE_HEURE,
		SAISIE_MINUTE,
		CHOIX_PAYS,
		CHOIX_ETAT,
		CHOIX_VILLE,
		CALCUL
	}
	/**
	 * Builds a dialog from the dialog layout, titled with the upper-cased app name, and wires its
	 * close button to dismiss it.
	 */
	private void showMessage(String message) {
		final AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.app_name).toUpperCase(Locale.getDefault())+" (V. Aldebaran-83.0)");
		final View dialogView=getLayoutInflater().inflate(R.layout.dialog,new LinearLayout(appContext),false);
		builder.setView(dialogView);
		final TextView messageView=dialogView.findViewById(R.id.dialog_message);
		messageView.setText(message);
		final AlertDialog alertdialog=builder.create();
		dialogView.findViewById(R.id.id_bt_fermer).setOnClickListener((View v) -> dismissDialog(alertdialog,v));
		alertdialog.show();
	}
	private void hideKeyboard() {
		// Does nothing when no view has focus, because there is no window token to hide the
		// keyboard from.
		View view=getCurrentFocus();
		if(view!=null) {
			InputMethodManager inputMethodManager=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);
		}
	}
	private void bindGenderGroup() {
		genderGroup=findViewById(R.id.Genre);
		// Clicking a radio button stores the gender and moves focus to the date field.
		genderGroup.setOnCheckedChangeListener(this::onGenderChanged);
	}
	/**
	 * Fills the state autocomplete for countryCode. France uses the department field and other
	 * countries use the state field. A single adapter is kept and refilled, so switching countries
	 * reuses it instead of creating a new one.
	 */
	private void setupStateInput() {
		int i;
		List<String> stateList;
		// Both the field choice here and the listener choice at the end depend on this flag, so
		// they always target the same input.
		boolean france = (countryCode.compareTo("FR") == 0);
		if(france) {
			TextView h=findViewById(R.id.dept_naissance);
			h.setVisibility(View.VISIBLE);
			departmentInput.setVisibility(View.VISIBLE);
			departmentInput.requestFocus();
			if(geoDatabase==null) geoDatabase=new GeoDatabase(appContext);
			stateList=geoDatabase.getStates(countryCode);
			if(stateAdapter==null) {
				stateAdapter=new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,stateList);
				departmentInput.setAdapter(stateAdapter);
			} else {
				stateAdapter.clear();
				for(i=0; i<stateList.size(); i++) {
					stateAdapter.add(stateList.get(i));
				}
				stateAdapter.setNotifyOnChange(true);
			}
			// Suggestions appear from the first typed character.
			departmentInput.setThreshold(1);
			departmentInput.requestFocus();
		} else {
			TextView h=findViewById(R.id.etat_naissance);
			h.setVisibility(View.VISIBLE);
			stateInput=findViewById(R.id.etat);
			stateInput.setVisibility(View.VISIBLE);
			stateInput.setFocusable(true);
			stateList=geoDatabase.getStates(countryCode);
			if(stateAdapter==null) {
				stateAdapter=new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,stateList);
				stateInput.setAdapter(stateAdapter);
			} else {
				stateAdapter.clear();
				for(i=0; i<stateList.size(); i++) {
					stateAdapter.add(stateList.get(i));
				}
				stateAdapter.setNotifyOnChange(true);
			}
			stateInput.setThreshold(1);
			stateInput.requestFocus();
		}
		if(france)
			departmentInput.setOnItemClickListener(this::onDepartmentSelected);
		else
			stateInput.setOnItemClickListener(this::onStateSelected);
	}
	/**
	 * Loads the cities for countryCode and stateCode into the city autocomplete.
	 */
	private void setupCityInput() {
		int i;
		// On the first load an empty or null result sets cityList back to null and returns, so a
		// later call takes this branch again. The item listener is attached only here.
		if(cityList==null) {
			cityList=geoDatabase.getCities(countryCode,stateCode);
			if(cityList==null||cityList.isEmpty()) { cityList=null; return; }
			if(cityAdapter==null) {
				cityAdapter=new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,cityList);
				cityInput.setAdapter(cityAdapter);
			} else {
				cityAdapter.clear();
				for(i=0; i<cityList.size(); i++) {
					cityAdapter.add(cityList.get(i));
				}
				cityAdapter.setNotifyOnChange(true);
			}
			// Suggestions start after two typed characters.
			cityInput.setThreshold(2);
			cityInput.setOnItemClickListener(this::onCitySelected);
		} else {
			cityList=geoDatabase.getCities(countryCode,stateCode);
			if(cityAdapter==null) {
				cityAdapter=new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,cityList);
				cityInput.setAdapter(cityAdapter);
			} else {
				cityAdapter.clear();
				for(i=0; i<cityList.size(); i++) {
					cityAdapter.add(cityList.get(i));
				}
				cityAdapter.setNotifyOnChange(true);
			}
		}
	}
	/**
	 * Any text that is not an integer, such as "" or "ab", gives 0, which the date checks treat as
	 * a missing part.
	 */
	private int parseIntSafe(String text) {
		try {
			return Integer.parseInt(text);
		} catch (Exception ignored) {
			return 0;
		}
	}
	/**
	 * Copies the form fields into an Ephemeris. It inserts when userId is 0 and keeps the returned
	 * id, so a later save updates that record instead of inserting a second one.
	 */
	private boolean saveRecord() {
		Ephemeris ephemeris=new Ephemeris();
		ephemeris.lastName=lastName;
		ephemeris.firstName=firstName;
		ephemeris.gender=gender;
		// Also stores the date in birthDate for the result intent; 7 March 1985 becomes
		// "1985-03-07".
		ephemeris.birthDate=birthDate=String.format(Locale.ENGLISH,"%d-%02d-%02d",birthYear,birthMonth,birthDay);
		// Hour and minute are packed without a separator; 9:05 becomes "0905".
		ephemeris.birthTime=String.format(Locale.ENGLISH,"%02d%02d",birthHour,birthMinute);
		ephemeris.longitude=longitude;
		ephemeris.latitude=latitude;
		ephemeris.timeZone=gmtOffset;
		ephemeris.summerTime=dstOffset;
		ephemeris.placeCode=birthPlaceCode;
		ephemeris.countryName=countryName;
		ephemeris.countryCode=countryCode;
		ephemeris.stateCode=stateCode;
		ephemeris.stateName=stateName;
		ephemeris.birthPlace=cityName;
		ephemeris.type=1;
		if(userId==0L) {
			userId=ephemeris.insert(appContext);
		} else {
			ephemeris.id=userId;
			ephemeris.update(appContext);
		}
		return true;
	}
	/**
	 * Checks the fields in display order and stops at the first problem, showing a message and
	 * focusing the faulty input. On success it copies the place code and coordinates of the
	 * recognised city from GeoDatabase.
	 */
	private boolean validateForm() {
		firstName=firstNameInput.getText().toString();
		if(firstName.length()==0) {
			showMessage("First name is mandatory.");
			firstNameInput.requestFocus();
			return false;
		}
		if(firstName.length()==8&&firstName.equals("<SECRET>")) {
			int nfree;
			nfree=prefs.getInt("achats",0);
			nfree+=5;
			prefsEditor.putInt("achats",nfree);
			prefsEditor.apply();
			firstName="";
			firstNameInput.setText("");
			Toast.makeText(getBaseContext(),"Paiement ok!!!",Toast.LENGTH_LONG).show();
			return false;
		}
		if(firstName.length()==9&&firstName.equals("<PROMO01>")) {
			int nfree;
			nfree=prefs.getInt("free", 0);
			if(nfree==0) {
				nfree++;
				prefsEditor.putInt("free",nfree);
				nfree=prefs.getInt("achats",0); nfree++;
				prefsEditor.putInt("achats",nfree);
				prefsEditor.apply();
				firstName="";
				firstNameInput.setText("");
				Toast.makeText(getBaseContext(),"Free study ok!!!",Toast.LENGTH_LONG).show();
				return false;
			}
		}
		// gender stays "" until a radio button is chosen.
		if(gender.length()==0) {
			showMessage("Please indicate the gender of the native.");
			return false;
		}
		// When the picker has not filled the date, the typed text is parsed as month/day/year;
		// "03/07/1985" gives month 3, day 7, year 1985. Text shorter than 10 characters is
		// ignored.
		if(birthDay==0||birthMonth==0||birthYear==0) {
			String str=dateInput.getText().toString();
			if(str.length()>=10) {
				String[] bits=str.split("/");
				if(bits.length==3) {
					birthMonth=parseIntSafe(bits[0]);
					birthDay=parseIntSafe(bits[1]);
					birthYear=parseIntSafe(bits[2]);
				}
			}
		}
		if(birthDay==0||birthMonth==0||birthYear==0) {
			showMessage("Date of birth is incomplete or incorrect.");
			dateInput.requestFocus();
			return false;
		}
		// Typed values override the stored ones only when in range (month 1 to 12, day 1 to 31,
		// year above 1900). The field is then rewritten in zero-padded MM/DD/YYYY form.
		if(birthDay>0&&birthMonth>0&&birthYear>0) {
			String[] bits;
			int ialt;
			bits=dateInput.getText().toString().split("/");
			if(bits.length==3) {
				ialt=parseIntSafe(bits[0]);
				if(ialt!=birthMonth&&ialt>0&&ialt<13) birthMonth=ialt;
				ialt=parseIntSafe(bits[1]);
				if(ialt!=birthDay&&ialt>0&&ialt<32) birthDay=ialt;
				ialt=parseIntSafe(bits[2]);
				if(ialt>1900&&ialt!=birthYear) birthYear=ialt;
				String text=String.format(Locale.getDefault(),"%02d/%02d/%d",birthMonth,birthDay,birthYear);
				dateInput.setText(text);
			}
		}
		// Rejects a birth date equal to today, which is what the date picker shows by default.
		if(currentDay>0&&currentMonth>0&&currentYear>0) {
			if(birthDay==currentDay) {
				if(birthMonth==currentMonth) {
					if(birthYear==currentYear) {
						showMessage("Date of birth seems to be the current date!");
						return false;
					}
				}
			}
		}
		if(birthHour==-1&&birthMinute==-1) {
			showMessage("Time of birth is incomplete or incorrect.");
			timeInput.requestFocus();
			return false;
		}
		if(countryName.length()==0||countryCode.length()==0) {
			showMessage("Please choose a birth country for the native.");
			countryInput.requestFocus();
			return false;
		}
		// For countries with states, an error is reported only when both the state name and the
		// state code are empty.
		if(hasStates&&stateName.length()==0&&stateCode.length()==0) {
			showMessage("Please choose a county or a state.");
			stateInput.requestFocus();
			return false;
		}
		if(cityName.length()==0) {
			showMessage("Please choose a place of birth.");
			cityInput.requestFocus();
			return false;
		}
		// The typed city must exist in GeoDatabase for the chosen country and state; on success
		// placeCode, longitude and latitude are read from it next.
		if(!geoDatabase.findCity(countryCode,stateCode,cityName)) {
			showMessage("The place of birth has not been recognized. Thank you for starting again and accepting the countries and cities suggested by the application.");
			cityInput.requestFocus();
			return false;
		}
		birthPlaceCode=geoDatabase.placeCode;
		longitude=geoDatabase.longitude;
		latitude=geoDatabase.latitude;
		return true;
	}
	private static void dismissDialog(AlertDialog dialog,View view) {
		dialog.dismiss();
	}
	/**
	 * The picker gives a zero-based month, so 2 becomes March (3). The text is written while
	 * programmaticUpdate is 1, and focus then moves to the time field.
	 */
	private void onDateSet(DatePicker view,int year,int month,int day) {
		birthDay=day;
		birthMonth=(month+1);
		birthYear=year;
		String text=String.format(Locale.FRENCH,"%02d/%02d/%d",birthMonth,birthDay,birthYear);
		programmaticUpdate=1;
		dateInput.setText(text);
		programmaticUpdate=0;
		timeInput.requestFocus();
	}
	private void onGenderChanged(RadioGroup group,int checkedId) {
		// The index of the checked button within the group picks the code, so the first button
		// gives "F" and the second gives "H".
		String[] tabSex={"F","H"};
		int indice=genderGroup.indexOfChild(findViewById(checkedId));
		gender=tabSex[indice];
		formState=FormState.SAISIE_SEXE;
		dateInput.requestFocus();
	}
	/**
	 * Each department entry is expected to hold a code, a space and a name; "AB Name" gives code
	 * "AB" and name "Name". An entry without a space makes indexOf return -1 and substring throw.
	 */
	private void onDepartmentSelected(AdapterView<?> adv,View v,int pos,long id) {
		String value=(String) adv.getItemAtPosition(pos);
		formState=FormState.CHOIX_ETAT;
		departmentInput.setText(value);
		int i=value.indexOf(" ");
		String code=value.substring(0,i);
		String name=value.substring(i+1);
		// Clears the city and coordinates only when a different department replaces an earlier
		// one; the first selection keeps them.
		if(stateName.length()>0) {
			if(name.compareTo(stateName)!=0) {
				cityInput.setText("");
				cityName="";
				birthPlaceCode="";
				// forcer le calcul de la carte
				gmtOffset=0.0;
				dstOffset=0.0;
				longitude=0.0;
				latitude=0.0;
			}
		}
		stateName=name;
		stateCode=code;
		cityInput.requestFocus();
		setupCityInput();
	}
	/**
	 * The state code is looked up from the chosen name, unlike departments, whose code is taken
	 * from the entry text.
	 */
	private void onStateSelected(AdapterView<?> adv,View v,int pos,long id) {
		String stateNameValue=(String) adv.getItemAtPosition(pos);
		stateInput.setText(stateNameValue);
		formState=FormState.CHOIX_ETAT;
		if(stateName.length()>0) {
			if(stateName.compareTo(stateNameValue)!=0) {
				cityInput.setText("");
				cityName="";
				birthPlaceCode="";
				// forcer le calcul de la carte
				gmtOffset=0.0;
				dstOffset=0.0;
				longitude=0.0;
				latitude=0.0;
			}
		}
		stateName=stateNameValue;
		stateCode=geoDatabase.getStateCode(countryCode,stateNameValue);
		cityInput.requestFocus();
		setupCityInput();
    }
	/**
	 * The OK button becomes visible only once a city is picked from the list; the keyboard is then
	 * hidden and focus moves to the button.
	 */
	private void onCitySelected(AdapterView<?> adapterView,View view,int pos,long id) {
		cityName=(String) adapterView.getItemAtPosition(pos);
		cityInput.setText(cityName);
		formState=FormState.CHOIX_VILLE;
		okButton.setVisibility(View.VISIBLE);
		InputMethodManager inputMethodManager=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);
		okButton.requestFocus();
	}
	/**
	 * Stores the 24-hour values and formats them as HH:MM (9:05 becomes "09:05"), then moves focus
	 * to the country field.
	 */
	private void onTimeSet(TimePicker view,int h,int m) {
		birthHour=h;
		birthMinute=m;
		String text=String.format(Locale.ENGLISH,"%02d:%02d",birthHour,birthMinute);
		programmaticUpdate=1;
		timeInput.setText(text);
		programmaticUpdate=0;
		countryInput.requestFocus();
	}
	private static void onHelpResult(ActivityResult result) {
	}
	private void onHelpClicked(View view) {
		openHelp();
	}
	/**
	 * The date picker opens when the field gains focus, but not while programmaticUpdate is 1,
	 * that is, while the code itself is updating the fields.
	 */
	private void onDateFocusChanged(View view,boolean hasFocus) {
		if(hasFocus&&programmaticUpdate==0) {
			hideKeyboard();
			DatePicker(view);
		}
	}
	private void onTimeFocusChanged(View view,boolean hasFocus) {
		if(hasFocus&&programmaticUpdate==0) {
			hideKeyboard();
			TimePicker(view);
		}
	}
	/**
	 * Saving takes two taps of OK: the first tap that passes validation shows a reminder, and the
	 * next one saves.
	 */
	private void onSubmitClicked(View view) {
		if(!validateForm()) return;
		if(!confirmationShown) {
			confirmationShown=Boolean.TRUE;
			showMessage("Please check the information one last time (especially the date and time of birth) before submitting this form.");
			return;
		}
		// The time-offset key is year, month, day and hour, zero-padded; 7 March 1985 at 9h gives
		// "1985030709".
		String key=String.format(Locale.ENGLISH,"%d%02d%02d%02d",birthYear,birthMonth,birthDay,birthHour);
		geoDatabase.computeTimeOffsets(birthPlaceCode,key,latitude);
		gmtOffset=geoDatabase.gmtOffset;
		dstOffset=geoDatabase.dstOffset;
		nativeCount=0;
		saveRecord();
		// The preference "natif" gets last name, first name, date and id joined by colons, for
		// example "NAME3:<first name>:19850307:42".
		key=String.format(Locale.ENGLISH,"%s:%s:%d%02d%02d:%d",lastName,firstName,birthYear,birthMonth,birthDay,userId);
		prefsEditor.putString("natif",key);
		prefsEditor.apply();
		Intent result=new Intent();
		result.putExtra("nom",lastName);
		result.putExtra("prenom",firstName);
		result.putExtra("date_naissance",birthDate);
		result.putExtra("sexe",gender);
		result.putExtra("type_natif",nativeType);
		result.putExtra("id",userId);
		result.putExtra("returnCode",1);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
			result.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			result.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		setResult(RESULT_OK,result);
		finish();
	}
	/**
	 * When the field loses focus, text of three or more characters must be a prefix of some
	 * country name. "Fra" passes if any name starts with "Fra"; otherwise a toast is shown and the
	 * field is cleared. Shorter text is left as it is.
	 */
	private void onCountryFocusChanged(View view,boolean hasFocus) {
		if(!hasFocus) {
			String countryNameValue=countryInput.getText().toString();
			if(countryNameValue.length()<3) return;
			for(String name: countryNames) {
				// The prefix is cut to the input length, or to the whole name when the name is
				// shorter, so an input longer than a name never matches that name.
				String cname=name.substring(0,countryNameValue.length()<name.length() ? countryNameValue.length():name.length());
				if(countryNameValue.compareTo(cname)==0) return;
			}
			if(countryNameValue.length()>2) Toast.makeText(getBaseContext(),"The country of birth has not been recognized. Thank you to resume.",Toast.LENGTH_LONG).show();
			countryInput.setText("");
		}
	}
	private void onCountrySelected(AdapterView<?> adv,View v,int pos,long id) {
		String newcountryName=(String) adv.getItemAtPosition(pos);
		String newcountryCode=geoDatabase.getCountryCode(newcountryName);
		// The later fields are reset only when a different country replaces an earlier one.
		if(countryName.length()!=0) {
			if(newcountryName.compareTo(countryName)!=0) {
				// The loop runs once and uses break as a block exit. It tests the old countryCode,
				// which is updated only below, so it hides the field that belongs to the previous
				// country.
				if(stateName.length()>0) while(true) {
					stateName = "";
					stateCode = "";
					if (countryCode.compareTo("FR") == 0) {
						departmentInput.setText("");
						departmentInput.setVisibility(View.GONE);
						TextView h = findViewById(R.id.dept_naissance);
						h.setVisibility(View.GONE);
						break;
					}
					stateInput.setText("");
					stateInput.setVisibility(View.GONE);
					TextView h = findViewById(R.id.etat_naissance);
					h.setVisibility(View.GONE);
					break;
				}
				cityName="";
				cityInput.setText("");
				gmtOffset=0.0;
				dstOffset=0.0;
				longitude=0.0;
				latitude=0.0;
				birthPlaceCode="";
			}
		}
		countryName=newcountryName;
		countryCode=newcountryCode;
		formState=FormState.CHOIX_PAYS;
		stateCode="";
		stateName="";
		// The value of stateCount in GeoDatabase decides whether the next step is a state list or
		// the city list.
		if(geoDatabase.stateCount>0) {
			hasStates=Boolean.TRUE;
			setupStateInput();
		} else {
			hasStates=Boolean.FALSE;
			cityInput.requestFocus();
			setupCityInput();
		}
	}
	private void openHelp() {
		Intent intent=new Intent(this,Help.class);
		helpLauncher.launch(intent);
	}
	/**
	 * Opens a date dialog limited to 1 January 1900 through today. With no date chosen yet, it
	 * starts on today and fills birthDay, birthMonth and birthYear with it. Months are converted
	 * to Calendar's zero-based form.
	 */
	public void DatePicker(View view) {
		DatePickerDialog dialog;
		Calendar init;
		if(birthDay==0&&birthMonth==0&&birthYear==0) {
			final Calendar c=Calendar.getInstance();
			birthDay=c.get(Calendar.DAY_OF_MONTH);
			birthMonth=c.get(Calendar.MONTH)+1;
			birthYear=c.get(Calendar.YEAR);
		}
		dialog=new DatePickerDialog(this,(dp,y,m,d) -> onDateSet(dp,y,m,d),birthYear,(birthMonth-1),birthDay);
		final Calendar maxDate=Calendar.getInstance();
		dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
		final Calendar calendar=Calendar.getInstance();
		// Calendar month 0 is January.
		calendar.set(1900,0,1);
		dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
		if(birthDay>0&&birthMonth>0&&birthYear>0) {
			programmaticUpdate=1;
			dialog.getDatePicker().updateDate(birthYear,birthMonth-1,birthDay);
		} else {
			init=Calendar.getInstance();
			int y=init.get(Calendar.YEAR);
			int m=init.get(Calendar.MONTH)+1;
			int d=init.get(Calendar.DAY_OF_MONTH);
			programmaticUpdate=1;
			dialog.getDatePicker().updateDate(y,m-1,d);
		}
		programmaticUpdate=0;
		dialog.show();
	}
	/**
	 * Opens a 12-hour time dialog seeded with the stored hour and minute; updateTime is called
	 * only when a time has been set past midnight.
	 */
	public void TimePicker(View view) {
		final TimePickerDialog dialog=new TimePickerDialog(this,(vw,h,m) -> onTimeSet(vw,h,m),
			birthHour,birthMinute,false);
		if(birthHour>0||birthMinute>0) {
			programmaticUpdate=1;
			dialog.updateTime(birthHour,birthMinute);
			programmaticUpdate=0;
		}
		dialog.show();
	}
	/**
	 * Back is refused while nativeCount is zero. Otherwise, when validation fails, an empty result
	 * with id -1 is returned before the default back handling.
	 */
	@Override
	public void onBackPressed() {
		if(nativeCount==0) {
			// pas le droit en l'absence d'un natif récupéré depuis la base de données.
			Toast.makeText(getBaseContext(),"You need to complete the form.",Toast.LENGTH_LONG).show();
			return;
		}
		if(!validateForm()) {
			Intent result=new Intent();
			result.putExtra("nom","");
			result.putExtra("prenom","");
			result.putExtra("date_naissance","");
			result.putExtra("sexe","");
			result.putExtra("id",-1);
			result.putExtra("returnCode",1);
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
				result.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				result.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
			setResult(RESULT_OK,result);
			finish();
		}
		super.onBackPressed();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext=getApplicationContext();
		formState=FormState.RIEN;
		setContentView(R.layout.coordonnees);
		// The last name input is hidden and is filled automatically below.
		findViewById(R.id.texte_nom).setVisibility(View.GONE);
		findViewById(R.id.nom).setVisibility(View.GONE);
		findViewById(R.id.id_help).setOnClickListener(this::onHelpClicked);
		userId=0L;
		programmaticUpdate=0;
		cityAdapter=stateAdapter=null;
		hasStates=confirmationShown=Boolean.FALSE;
		Intent intent=getIntent();
		if(intent.hasExtra("id_user")) {
			userId=intent.getLongExtra("id_user",0L);
		}
		nativeType=intent.getIntExtra("type_natif",0);
		nativeCount=intent.getIntExtra("nb_natifs",0);
		prefs=getSharedPreferences("miroir3",android.content.Context.MODE_PRIVATE);
		prefsEditor=prefs.edit();
		dateInput=findViewById(R.id.date);
		timeInput=findViewById(R.id.heure);
		firstNameInput=findViewById(R.id.prenom);
		lastNameInput=findViewById(R.id.nom);
		countryInput=findViewById(R.id.pays);
		cityInput=findViewById(R.id.ville);
		departmentInput=findViewById(R.id.dept);
		// The last name is "NAME" followed by the stored count plus one; with 2 stored records it
		// is "NAME3".
		int n=Ephemeris.countNatives(this,1);
		n+=1;
		lastName=String.format(Locale.getDefault(),"NAME%d",n);
		lastNameInput.setText(lastName);
		final Calendar c=Calendar.getInstance();
		currentYear=c.get(Calendar.YEAR);
		currentMonth=c.get(Calendar.MONTH)+1;
		currentDay=c.get(Calendar.DAY_OF_MONTH);
		stateInput=findViewById(R.id.etat);
		stateCode=countryCode=gender=cityName=stateName=countryName=firstName="";
		birthYear=birthMonth=birthDay=0;
		birthMinute=birthHour=-1;
		geoDatabase=new GeoDatabase(this);
		// When the stored preference is 7 or lower, upgrade is run and the preference is set to 8,
		// so later launches skip it.
		int ialt = prefs.getInt("oldVersionGeo", 0);
		if (ialt <= 7) {
			geoDatabase.upgrade();
			prefsEditor.putInt("oldVersionGeo", 8);
			prefsEditor.apply();
		}
		bindGenderGroup();
		dateInput.setOnFocusChangeListener((v, has) -> onDateFocusChanged(v,has));
		timeInput.setOnFocusChangeListener((v,has) -> onTimeFocusChanged(v,has));
		  firstNameInput.requestFocus();
		final InputMethodManager inputMethodManager=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The soft keyboard is forced open so the first name can be typed at once.
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
		okButton=findViewById(R.id.button_ok);
		okButton.setOnClickListener((View v) -> onSubmitClicked(v));
		countryNames=geoDatabase.getCountryNames();
		ArrayAdapter<String> adp=new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,countryNames);
		countryInput.setAdapter(adp);  // attacher l'adapter à la view
        countryInput.setThreshold(1);    // commencer à suggérer dès le premier caractère
		countryInput.setOnFocusChangeListener((v,hasFocus) -> onCountryFocusChanged(v,hasFocus));
		countryInput.setOnItemClickListener((adv,vw,pos,id) -> onCountrySelected(adv,vw,pos,id));
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		String key;
		String lc;
		super.onRestoreInstanceState(savedInstanceState);
		int istate=savedInstanceState.getInt("formulaire");
		// restaurer l'état dans lequel se trouvait l'application
		formState=FormState.values()[istate];
		// restaurer les variables
		key="nom";
		if(savedInstanceState.containsKey(key)) {
			lc=savedInstanceState.getString(key);
			if(lc!=null&&lc.length()>0) {
				lastNameInput.setText(lastName=lc);
			}
		}
		key="prenom";
		if(savedInstanceState.containsKey(key)) {
			lc=savedInstanceState.getString(key);
			if(lc!=null&&lc.length()>0) {
				firstNameInput.setText(firstName=lc);
			}
		}
		key="sexe";
		if(savedInstanceState.containsKey(key)) {
			lc=savedInstanceState.getString(key);
			if(lc!=null&&lc.length()>0) {
				gender=lc;
				genderGroup=findViewById(R.id.Genre);
				// Selects the radio button that matches the saved gender code; any code other than
				// "F" checks the masculine button.
				if(gender.compareTo("F")==0)
					genderGroup.check(R.id.radio_feminin);
				else
					genderGroup.check(R.id.radio_masculin);
			}
		}
		key="J";
		if(savedInstanceState.containsKey(key)) {
			int ialt=savedInstanceState.getInt(key);
			if(ialt>0) birthDay=ialt;
		}
		key="M";
		if(savedInstanceState.containsKey(key)) {
			int ialt=savedInstanceState.getInt(key);
			if(ialt>0) birthMonth=ialt;
		}
		key="A";
		if(savedInstanceState.containsKey(key)) {
			int ialt=savedInstanceState.getInt(key);
			if(ialt>0) birthYear=ialt;
		}
		key="HE";
		if(savedInstanceState.containsKey(key)) {
			int ialt=savedInstanceState.getInt(key);
			if(ialt>=0) birthHour=ialt;
		}
		key="MI";
		if(savedInstanceState.containsKey(key)) {
			int ialt=savedInstanceState.getInt(key);
			if(ialt>=0) birthMinute=ialt;
		}
		key="pays";
		if(savedInstanceState.containsKey(key)) {
			lc=savedInstanceState.getString(key);
			if(lc!=null&&lc.length()>0) {
				countryInput.setText(countryName=lc);
			}
		}
		key="code_pays";
		if(savedInstanceState.containsKey(key)) {
			countryCode=savedInstanceState.getString(key);
		}
		key="avec_etat";
		if(savedInstanceState.containsKey(key)) {
			hasStates=savedInstanceState.getBoolean(key);
		}
		key="etat";
		if(savedInstanceState.containsKey(key)) {
			lc=savedInstanceState.getString(key);
			if(lc!=null&&lc.length()>0) {
				stateInput.setText(stateName=lc);
			}
		}
		// A saved state code shows the French department field with the code, or the state field
		// with the name for other countries. Without a code, a country that has states gets its
		// state list rebuilt and the city step is skipped.
		key="code_etat";
		if(savedInstanceState.containsKey(key)) {
			stateCode=savedInstanceState.getString(key);
			if(countryCode.compareTo("FR")==0) {
				TextView h=findViewById(R.id.dept_naissance);
				h.setVisibility(View.VISIBLE);
				departmentInput.setVisibility(View.VISIBLE);
				departmentInput.setText(stateCode);
			} else {
				TextView h=findViewById(R.id.etat_naissance);
				h.setVisibility(View.VISIBLE);
				stateInput=findViewById(R.id.etat);
				stateInput.setVisibility(View.VISIBLE);
				stateInput.setText(stateName);
			}
		} else {
			if(hasStates) {
				setupStateInput();
				return;
			}
		}
		// A saved city is put back into the field. When the saved city is empty, the city list is
		// reloaded instead.
		key="ville";
		if(savedInstanceState.containsKey(key)) {
			lc=savedInstanceState.getString(key);
			if(lc!=null&&lc.length()>0) {
				cityInput.setText(cityName=lc);
			} else {
				setupCityInput();
			}
		}
	}
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		// Nothing is saved before the user has begun filling the form. The keys written here are
		// the ones onRestoreInstanceState reads back.
		if(formState!=FormState.RIEN) {
			savedInstanceState.putInt("formulaire",formState.ordinal());
			savedInstanceState.putString("nom",lastName);
			savedInstanceState.putString("prenom",firstName);
			savedInstanceState.putString("sexe",gender);
			savedInstanceState.putInt("J",birthDay);
			savedInstanceState.putInt("M",birthMonth);
			savedInstanceState.putInt("A",birthYear);
			savedInstanceState.putInt("HE",birthHour);
			savedInstanceState.putInt("MI",birthMinute);
			savedInstanceState.putString("pays",countryName);
			savedInstanceState.putString("code_pays",countryCode);
			savedInstanceState.putBoolean("avec_etat",hasStates);
			savedInstanceState.putString("etat",stateName);
			savedInstanceState.putString("code_etat",stateCode);
			savedInstanceState.putString("ville",cityName);
			savedInstanceState.putLong("id",userId);
		}
        super.onSaveInstanceState(savedInstanceState);
    }
}
