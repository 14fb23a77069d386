/*
 * Holds one legacy firearm setup: reticle, magnification, turret graduation, adjustment-unit and
 * correction-factor settings, plus the list of ammo profiles used with it. These sit on top of the
 * sight height, offset and barrel twist values passed to the OGFirearm superclass. The full
 * constructor routes each value through its setter, so a zero correction factor becomes 1.0 and a
 * null ammo list becomes an empty one; the no-arg constructor does neither. Integer unit codes and
 * turret graduations are turned into display text by lookup getters. OGProfileManager reads these
 * values through the getters when it converts a profile, and each of its ammo entries, into new
 * Gun profiles.
 */
package com.tellelio.appliedballistics.ogModels;

import java.util.ArrayList;

public class OGFirearmProfile extends OGFirearm {
    private long id;
    private String name;
    private String sightReticle;
    private boolean reticleFfp;

    /**
     * Adjustment unit codes: 0, 1 and 2 are the only values the matching Str getters label and the
     * only ones OGProfileManager.FirearmToABProfile remaps (0 to 2, 1 to 3, 2 to 1). Any other
     * code gets an empty label and leaves the converted sight's unit at its default.
     */
    private int elevAdjUnit;
    private int windAdjUnit;
    private int leadAdjUnit;

    /**
     * Turret graduations are copied unchanged to the converted sight; the Fraction getters label
     * only exact matches of their listed values.
     */
    private double elevTurretGrad;
    private double windTurretGrad;

    /**
     * The setters store 1.0 in place of 0, so a profile built through the full constructor never
     * holds 0 here.
     */
    private double correctionFactorElev;
    private double correctionFactorWind;
    /**
     * OGProfileManager builds one converted profile per entry and calls size() on this list, so it
     * must be non-null when the profile is converted.
     */
    private ArrayList<OGAmmoProfile> ammoProfiles;

    private double sightLowMagnification;
    private double sightHighMagnification;
    private double sightTrueMagnification;

    /**
     * Parameters are not in field order (the magnifications come as true, low, high), so callers
     * must follow this signature exactly. The four base values go to OGFirearm first because the
     * super call must precede the setters.
     */
    public OGFirearmProfile(long _id, String _name, double _sightHeight, double _sightOffset, String _sightReticle, boolean _reticleFfp, double _sightTrueMagnification, double _sightLowMagnification, double _sightHighMagnification, double _barrelTwist, int _barrelTwistDir, int _elevAdjUnit, int _windAdjUnit, int _leadAdjUnit, double _elevTurretGrad, double _windTurretGrad, double _correctionFactorElev, double _correctionFactorWind, ArrayList<OGAmmoProfile> _ammoProfiles) {
        super(_sightHeight, _sightOffset, _barrelTwist, _barrelTwistDir);
        setId(_id);
        setName(_name);
        setElevAdjUnit(_elevAdjUnit);
        setWindAdjUnit(_windAdjUnit);
        setLeadAdjUnit(_leadAdjUnit);
        setSightReticle(_sightReticle);
        setReticleFfp(_reticleFfp);
        setSightLowMagnification(_sightLowMagnification);
        setSightHighMagnification(_sightHighMagnification);
        setSightTrueMagnification(_sightTrueMagnification);
        setElevTurretGrad(_elevTurretGrad);
        setWindTurretGrad(_windTurretGrad);
        setCorrectionFactorElev(_correctionFactorElev);
        setCorrectionFactorWind(_correctionFactorWind);
        // Guarantees a non-null list, so addAmmoProfile and the manager's conversion loop work on
        // a freshly built profile.
        if (_ammoProfiles != null) {
            setAmmoProfiles(_ammoProfiles);
        } else {
            setAmmoProfiles(new ArrayList<OGAmmoProfile>());
        }
    }

    /**
     * Leaves every field at its Java default. ammoProfiles stays null, so addAmmoProfile throws
     * until setAmmoProfiles is called, and both correction factors stay 0 rather than 1.0 because
     * the setters do not run.
     */
    public OGFirearmProfile() {

    }

    // copy constructor
    public OGFirearmProfile(OGFirearmProfile _copyProfile) {
        // id is not taken from the source, so it keeps its default.
        super(_copyProfile.getSightHeight(), _copyProfile.getSightOffset(), _copyProfile.getBarrelTwist(), _copyProfile.getBarrelTwistDir());
        // Fields are assigned directly rather than through the setters, so the correction factors
        // are copied as they are, including a 0 from a source built with the no-arg constructor.
        this.name = _copyProfile.getName();
        this.sightReticle = _copyProfile.getSightReticle();
        this.reticleFfp = _copyProfile.isReticleFfp();
        this.elevAdjUnit = _copyProfile.getElevAdjUnit();
        this.windAdjUnit = _copyProfile.getWindAdjUnit();
        this.leadAdjUnit = _copyProfile.getLeadAdjUnit();
        this.elevTurretGrad = _copyProfile.getElevTurretGrad();
        this.windTurretGrad = _copyProfile.getWindTurretGrad();
        this.correctionFactorElev = _copyProfile.getCorrectionFactorElev();
        this.correctionFactorWind = _copyProfile.getCorrectionFactorWind();
        // The copy holds its own list with the same ammo entries, so adding or removing ammo on
        // either profile does not change the other.
        this.ammoProfiles = _copyProfile.getAmmoProfiles() == null ? null : new ArrayList<OGAmmoProfile>(_copyProfile.getAmmoProfiles());
        this.sightLowMagnification = _copyProfile.getSightLowMagnification();
        this.sightHighMagnification = _copyProfile.getSightHighMagnification();
        this.sightTrueMagnification = _copyProfile.getSightTrueMagnification();
    }

    public void setId(long _id) {
        this.id = _id;
    }

    public long getId() {
        return this.id;
    }

    public String getName() {
        return name;
    }

    public void setName(String _name) {
        this.name = _name;
    }

    public int getElevAdjUnit() {
        return elevAdjUnit;
    }

    /**
     * Codes 0, 1 and 2 give the three labels; anything else, such as -1 or 3, gives an empty
     * string.
     */
    public String getElevAdjUnitStr() {
        switch (elevAdjUnit) {
            case 0:
                return "MOA";
            case 1:
                return "IPHY";
            case 2:
                return "Mils";
            default:
                return "";
        }
    }

    public void setElevAdjUnit(int _eUnit) {
        this.elevAdjUnit = _eUnit;
    }

    public int getWindAdjUnit() {
        return windAdjUnit;
    }

    /**
     * Same code-to-label table as getElevAdjUnitStr, applied to the wind code.
     */
    public String getWindAdjUnitStr() {
        switch (windAdjUnit) {
            case 0:
                return "MOA";
            case 1:
                return "IPHY";
            case 2:
                return "Mils";
            default:
                return "";
        }
    }

    public void setWindAdjUnit(int _wUnit) {
        this.windAdjUnit = _wUnit;
    }

    public int getLeadAdjUnit() {
        return leadAdjUnit;
    }

    /**
     * Same code-to-label table as getElevAdjUnitStr, applied to the lead code.
     */
    public String getLeadAdjUnitStr() {
        switch (leadAdjUnit) {
            case 0:
                return "MOA";
            case 1:
                return "IPHY";
            case 2:
                return "Mils";
            default:
                return "";
        }
    }


    public void setLeadAdjUnit(int _lUnit) {
        this.leadAdjUnit = _lUnit;
    }

    public double getElevTurretGrad() {
        return elevTurretGrad;
    }

    /**
     * Compares with exact double equality and returns the first match, so 0.25 gives "1/4" while
     * 0.3, or a value that differs from a listed one only in a late decimal place, gives an empty
     * string.
     */
    public String getElevTurretGradFraction() {
        if (elevTurretGrad == 2) {
            return "2";
        }
        if (elevTurretGrad == 1) {
            return "1";
        }
        if (elevTurretGrad == 0.625) {
            return "5/8";
        }
        if (elevTurretGrad == 0.5) {
            return "1/2";
        }
        if (elevTurretGrad == 0.333) {
            return "1/3";
        }
        if (elevTurretGrad == 0.25) {
            return "1/4";
        }
        if (elevTurretGrad == 0.2) {
            return "1/5";
        }
        if (elevTurretGrad == 0.166666667) {
            return "1/6";
        }
        if (elevTurretGrad == 0.125) {
            return "1/8";
        }
        if (elevTurretGrad == 0.1) {
            return "1/10";
        }
        if (elevTurretGrad == 0.05) {
            return "1/20";
        }
        return "";
    }


    public void setElevTurretGrad(double _elevTurretGrad) {
        this.elevTurretGrad = _elevTurretGrad;
    }

    public double getWindTurretGrad() {
        return windTurretGrad;
    }

    /**
     * Same exact-match table as getElevTurretGradFraction, applied to the wind graduation.
     */
    public String getWindTurretGradFraction() {
        if (windTurretGrad == 2) {
            return "2";
        }
        if (windTurretGrad == 1) {
            return "1";
        }
        if (windTurretGrad == 0.625) {
            return "5/8";
        }
        if (windTurretGrad == 0.5) {
            return "1/2";
        }
        if (windTurretGrad == 0.333) {
            return "1/3";
        }
        if (windTurretGrad == 0.25) {
            return "1/4";
        }
        if (windTurretGrad == 0.2) {
            return "1/5";
        }
        if (windTurretGrad == 0.166666667) {
            return "1/6";
        }
        if (windTurretGrad == 0.125) {
            return "1/8";
        }
        if (windTurretGrad == 0.1) {
            return "1/10";
        }
        if (windTurretGrad == 0.05) {
            return "1/20";
        }
        return "";
    }

    public void setWindTurretGrad(double _windTurretGrad) {
        this.windTurretGrad = _windTurretGrad;
    }

    public double getCorrectionFactorElev() {
        return correctionFactorElev;
    }

    public void setCorrectionFactorElev(double _correctionFactorElev) {
        // A zero input is stored as 1.0; for example, 0 becomes 1.0 while 0.95 is kept. All other
        // values, negatives included, pass through unchanged.
        this.correctionFactorElev = _correctionFactorElev == 0 ? 1.0 : _correctionFactorElev;
    }

    public double getCorrectionFactorWind() {
        return correctionFactorWind;
    }

    public void setCorrectionFactorWind(double _correctionFactorWind) {
        // Same zero-to-1.0 rule as setCorrectionFactorElev.
        this.correctionFactorWind = _correctionFactorWind == 0 ? 1.0 : _correctionFactorWind;
    }

    /**
     * Returns the held list itself, so changes a caller makes to it change this profile.
     */
    public ArrayList<OGAmmoProfile> getAmmoProfiles() {
        return ammoProfiles;
    }

    /**
     * Stores the given reference as is; a null here makes addAmmoProfile and the manager's
     * conversion loop throw.
     */
    public void setAmmoProfiles(ArrayList<OGAmmoProfile> ammoProfiles) {
        this.ammoProfiles = ammoProfiles;
    }

    /**
     * Appends without checking for duplicates; each appended entry later becomes its own converted
     * profile.
     */
    public void addAmmoProfile(OGAmmoProfile ammoProfile) {
        this.ammoProfiles.add(ammoProfile);
    }


    public String getSightReticle() {
        return sightReticle;
    }

    public void setSightReticle(String s) {
        this.sightReticle = s;
    }

    public double getSightLowMagnification() {
        return sightLowMagnification;
    }

    public void setSightLowMagnification(double s) {
        this.sightLowMagnification = s;
    }

    public double getSightHighMagnification() {
        return sightHighMagnification;
    }

    public void setSightHighMagnification(double s) {
        this.sightHighMagnification = s;
    }

    public void setSightTrueMagnification(double s) {
        this.sightTrueMagnification = s;
    }

    public double getSightTrueMagnification() {
        return sightTrueMagnification;
    }


    public boolean isReticleFfp() {
        return reticleFfp;
    }

    public void setReticleFfp(boolean reticleFfp) {
        this.reticleFfp = reticleFfp;
    }
}
