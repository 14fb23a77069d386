package com.tellelio.appliedballistics.ogModels;

public class OGAtmosphere {

	public static final double ASM_STD_PRESS = 29.53;
	public static final double ICAO_STD_PRESS = 29.92;
	public static final double STD_TEMP = 59.0;
	public static final int ICAO = 1;
	public static final int ASM = 2;
	/**
	 * Altitudes at or below this mark the value as not given; a pressure of -1 does the same.
	 */
	private static final int LOWEST_ALT = -5000;

	private int standard;
	private double densityAltitude = LOWEST_ALT; // in foot asl
	private double temp; // in degrees Fahrenheit
	private double pressure = -1; // as a barometric pressure in inHg
	private boolean pressIsStation = false; // barometric pressure is a station (absolute) reading
	private double humidity; // as a percentage
	private double altitude = LOWEST_ALT; // height above sea level in feet
	private double speedOfSound; // speed of sound in fps
	private double rho = 0; // air density in slugs/ft^3

	/**
	 * rho stays 0 until calculateAirDensity is called.
	 */
	public OGAtmosphere(int standard, double densityAltitude, double temp) {
		this.setStandard(standard);
		this.setDensityAltitude(densityAltitude);
		this.setTemp(temp);
	}

	public OGAtmosphere(int standard, double temp, double pressure, boolean pressIsStation, double humidity, double altitude) {
		this.setStandard(standard);
		this.setTemp(temp);
		this.setPressure(pressure, pressIsStation);
		this.setHumidity(humidity);
		this.setAltitude(altitude);
		this.calculateAirDensity();
	}

	// Clone the Atmosphere
	public OGAtmosphere(OGAtmosphere atmos) {
		this.standard = atmos.getStandard();
		this.temp = atmos.getTemp();
		this.pressure = atmos.getPressure();
		this.pressIsStation = atmos.isPressureStation();
		this.humidity = atmos.getHumidity();
		this.altitude = atmos.getAltitude();
		this.densityAltitude = atmos.getDensityAltitude();
		this.rho = atmos.getRho();
		this.speedOfSound = atmos.getSpeedOfSound();
	}

	public boolean isPressureStation() {
		return pressIsStation;
	}

	public int getStandard() {
		return standard;
	}

	public void setStandard(int standard) {
		this.standard = standard;
	}

	public double getRho() {
		return this.rho;
	}

	public double getTemp() {
		return temp;
	}

	public void setTemp(double temp) {
		this.temp = temp;
		// Adding 459.69 converts Fahrenheit to Rankine. Example: 59°F gives about 1116 fps.
		this.speedOfSound = Math.sqrt((temp + 459.69) * 2402.3999999999996);
	}

	public double getPressure() {
		return pressure;
	}

	/**
	 * Sets the pressure to use for calculations
	 * 
	 * @param pressure
	 *            The pressure in inHg
	 * @param pressIsStation
	 *            Indicates whether the "pressure" is corrected to altitude (false) or the absolute reading from a "station" pressure
	 *            reading (true)
	 */
	public void setPressure(double pressure, boolean pressIsStation) {
		this.pressure = pressure;
		this.pressIsStation = pressIsStation;
	}

	public double getHumidity() {
		return humidity;
	}

	public void setHumidity(double humidity) {
		this.humidity = humidity;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public void setDensityAltitude(double densityAltitude) {
		this.densityAltitude = densityAltitude;
	}

	public double getDensityAltitude() {
		return this.densityAltitude;
	}

	public double getSpeedOfSound() {
		return this.speedOfSound;
	}

	// methods/////////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////

	// Calculate the air density from the density altitude or from pressure, temperature and humidity
	public double calculateAirDensity() {
		double preferredStdP = OGAtmosphere.ASM_STD_PRESS;
		double densityStd = 0.002335;
		if (this.standard == ICAO) {
			densityStd = 0.002377;
			preferredStdP = OGAtmosphere.ICAO_STD_PRESS;
		}

		// A set density altitude wins over pressure, temperature and humidity. Example: 5000 ft
		// under ASM gives 0.002335 × 0.862, about 0.00201.
		if (this.densityAltitude > OGAtmosphere.LOWEST_ALT) {
			this.rho = densityStd * Math.exp(-(1e-10 * this.densityAltitude + 2.926e-5) * this.densityAltitude);
		} else {
			// Rewrites pressure as a station value and sets pressIsStation, so a second call does
			// not convert it again. Example: 29.92 at 5000 ft becomes about 24.89 inHg.
			if (this.pressure == -1) {
				if (this.altitude > OGAtmosphere.LOWEST_ALT) {
					// altitude adjust the preferred standard pressure
					this.pressure = preferredStdP * Math.pow((1 - (6.8753e-6 * this.altitude)), 5.2559);
					this.pressIsStation = true;
				} else {
					this.pressure = preferredStdP;
				}
			} else {
				if (!this.pressIsStation && this.altitude > OGAtmosphere.LOWEST_ALT) {
					// We are inputting an altitude-corrected pressure and need to convert back to pressure at altitude
					this.pressure = this.pressure * Math.pow((1 - (6.8753e-6 * this.altitude)), 5.2559);
					this.pressIsStation = true;
				}
			}
			// 518.67 °R is 59°F, so standard pressure at 59°F gives exactly the reference density.
			this.rho = densityStd * ((this.pressure / preferredStdP) * (518.67 / (459.67 + this.temp)));

			// Adjust for humidity
			double tempC = (this.temp - 32) * (5.0 / 9.0);
			double svp = (Math.pow(10, 7.5 * tempC / (tempC + 237.7)) / 5.54054);
			// humidity is a percentage, from 0 to 100.
			double humidityCorrection = this.humidity * 0.00378 * (svp / preferredStdP);

			this.rho = this.rho * (1 - humidityCorrection);
		}

		return this.rho;
	}

	public double getAirDensity() {
		return this.rho;
	}

	public double calculateDensityAltitude() {
		double ret = -1;
		if (this.densityAltitude > OGAtmosphere.LOWEST_ALT) {
			ret = this.densityAltitude;
		} else { // calculate and store the density altitude
			this.calculateAirDensity();

			double densityStd = 0.002335;
			if (this.standard == ICAO) {
				densityStd = 0.002377;
			}

			// Exact inverse of the exponential in calculateAirDensity: (x + 1.463)² = ln(ρ0/ρ) +
			// 1.463², with x the altitude in units of 100000 ft. Because the result is stored,
			// later calculateAirDensity calls take the density-altitude branch.
			this.densityAltitude = 100000.0 * (Math.sqrt(Math.log(densityStd / this.rho) + 2.140369) - 1.463);

			ret = this.densityAltitude;
		}
		return ret;
	}
}
