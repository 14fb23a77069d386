package com.tellelio.appliedballistics.speedtracker.models;

import android.text.TextUtils;

import com.telradex.common.model.LanguageHandler;
import com.telradex.common.model.Profile;
import com.telradex.common.model.ValidationError;
import com.telradex.common.model.ValidationSummary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class STStage  implements Serializable {

    public String guid;
    // The name for the STStage
    public String name;
    // Location where the stage takes place
    public String location;
    // Latitude and longitude coordinates
    public double latitude, longitude;
    public double averageSpeed;
    public double averageEnergy;
    public double sdSpeed;
    public double sdEnergy;
    public double minSpeed, maxSpeed;
    public double minEnergy, maxEnergy;
    // Temperature in Fahrenheit
    public double tempF;
    // Barometric pressure in inches of mercury
    public double pressINHG;
    // Humidity percentage
    public double humidity;
    // Notes or comments for the STStage
    public String notes;
    public int shotCount;
    public List<STShot> shots;

    public double lastSpeed;

    /**
     * Default constructor for creating an STStage object. Initializes with default values.
     */
    public STStage() {
        this.shots = new ArrayList<>();
        this.guid = UUID.randomUUID().toString();
        this.name = "";
        this.location = "";
        this.notes = "";
    }

    public STStage(String guid) {
        this.shots = new ArrayList<>();
        this.guid = guid;
        this.name = "";
        this.location = "";
        this.notes = "";
    }

    /**
     * Constructor for creating an STStage object from a serialized byte array.
     *
     * @param data The serialized STStage data.
     */
    public STStage(byte[] data) {
        STStage deserializedObject = byteArrayToObject(data);
        this.guid = deserializedObject.guid;
        this.name = deserializedObject.name;
        this.location = deserializedObject.location;
        this.latitude = deserializedObject.latitude;
        this.longitude = deserializedObject.longitude;
        this.averageSpeed = deserializedObject.averageSpeed;
        this.averageEnergy = deserializedObject.averageEnergy;
        this.sdSpeed = deserializedObject.sdSpeed;
        this.sdEnergy = deserializedObject.sdEnergy;
        this.minSpeed = deserializedObject.minSpeed;
        this.maxSpeed = deserializedObject.maxSpeed;
        this.minEnergy = deserializedObject.minEnergy;
        this.maxEnergy = deserializedObject.maxEnergy;
        this.tempF = deserializedObject.tempF;
        this.pressINHG = deserializedObject.pressINHG;
        this.humidity = deserializedObject.humidity;
        this.notes = deserializedObject.notes;
        this.shotCount = deserializedObject.shotCount;
        this.shots = deserializedObject.shots;
        this.mode = deserializedObject.mode;
    }

    public int mode = STMode.AVERAGE;

    /**
     * Updates the statistics based on the list of shots for the STStage.
     */
    public void updateStatistics() {

        List<Double> validSpeeds = new ArrayList<>();
        List<Double> validEnergies = new ArrayList<>();

        // Populate validSpeeds and validEnergies lists with non-excluded data
        for (STShot shot : shots) {
            if (!shot.excluded) {
                validSpeeds.add(shot.average);
                validEnergies.add(shot.averageEnergy);
            }
        }

        // Get last shot values.
        if (!shots.isEmpty()) {
            var shot = shots.get(shots.size() - 1);
            lastSpeed = shot.average;
        }
        shotCount = shots.size();

        // Calculate statistics using the filtered lists
        averageSpeed = calculateAverage(validSpeeds);
        averageEnergy = calculateAverage(validEnergies);
        sdSpeed = calculateStandardDeviation(validSpeeds, averageSpeed);
        sdEnergy = calculateStandardDeviation(validEnergies, averageEnergy);
        minSpeed = findMin(validSpeeds);
        minEnergy = findMin(validEnergies);
        maxSpeed = findMax(validSpeeds);
        maxEnergy = findMax(validEnergies);

        if (Double.isNaN(averageSpeed))
            averageSpeed = 0;
        if (Double.isNaN(averageEnergy))
            averageEnergy = 0;
        if (Double.isNaN(sdSpeed))
            sdSpeed = 0;
        if (Double.isNaN(sdEnergy))
            sdEnergy = 0;
        if (Double.isNaN(minSpeed))
            minSpeed = 0;
        if (Double.isNaN(minEnergy))
            minEnergy = 0;
        if (Double.isNaN(maxSpeed))
            maxSpeed = 0;
        if (Double.isNaN(maxEnergy))
            maxEnergy = 0;
    }

    /**
     * Calculates the average value of a list of values.
     *
     * @param values The list of values.
     * @return The average value.
     */
    private double calculateAverage(List<Double> values) {
        return values.stream().mapToDouble(val -> val).average().orElse(0.0);
    }

    /**
     * Calculates the standard deviation of a list of values given the average.
     *
     * @param values  The list of values.
     * @param average The average value.
     * @return The standard deviation.
     */
    private double calculateStandardDeviation(List<Double> values, double average) {
        return Math.sqrt(values.stream().mapToDouble(val -> Math.pow(val - average, 2)).average().orElse(0.0));
    }

    private double findMin(List<Double> values) {
        return values.stream().mapToDouble(val -> val).min().orElse(0.0);
    }

    private double findMax(List<Double> values) {
        return values.stream().mapToDouble(val -> val).max().orElse(0.0);
    }

    /**
     * Converts an object to a Map<String, byte[]> using the object name and its serialized value.
     *
     * @param objectName The name of the object.
     * @param object     The object to convert.
     * @return A Map containing the object name and its serialized byte array value.
     */
    public Map<String, byte[]> toMap(String objectName, STStage object) {
        Map<String, byte[]> dataMap = new HashMap<>();
        byte[] byteArray = objectToByteArray(object);
        dataMap.put(objectName, byteArray);
        return dataMap;
    }

    /**
     * Converts an object to a byte array.
     *
     * @param object The object to convert.
     * @return The byte array representing the object.
     */
    public byte[] objectToByteArray(STStage object) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(object);
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    /**
     * Converts a byte array to an object.
     *
     * @param bytes The byte array.
     * @param <T>   The type of the object.
     * @return The reconstructed object.
     */
    public <T> T byteArrayToObject(byte[] bytes) {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
             ObjectInputStream in = new ObjectInputStream(bis)) {
            return (T) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Validates the STStage object's data fields.
     *
     * @return A ValidationSummary containing information about the validation results.
     */
    public ValidationSummary validate() {
        String propertyName, propertyLabel;
        ValidationSummary validationSummary = new ValidationSummary();

        // Validate Temperature Field
        propertyName = "tempF";
        if (this.tempF != 0.0 && (this.tempF < -60 || this.tempF > 180)) {
            propertyLabel = LanguageHandler.instance.getString("field_ztemp");
            validationSummary.getErrors().put(propertyName, new ValidationError(Profile.ERROR_OUTOFRANGE, propertyLabel, -60, 180, 3));
            validationSummary.setValid(false);
        }
        // Validate Barometric Pressure Field
        propertyName = "zpress";
        if (this.pressINHG != 0.0 && (this.pressINHG < 13.76 || this.pressINHG > 32)) {
            propertyLabel = LanguageHandler.instance.getString("field_" + (propertyName.toLowerCase()));
            validationSummary.getErrors().put(propertyName, new ValidationError(Profile.ERROR_OUTOFRANGE, propertyLabel, 13.76, 32.0, 10));
            validationSummary.setValid(false);
        }
        // Validate Humidity Field
        propertyName = "zhum";
        if (this.humidity < 0 || this.humidity > 100) {
            propertyLabel = LanguageHandler.instance.getString("humidity");
            validationSummary.getErrors().put(propertyName, new ValidationError(Profile.ERROR_OUTOFRANGE, propertyLabel, 0.0, 100.0, 11));
            validationSummary.setValid(false);
        }
        // Validate Name Field
        propertyName = "pro";
        if (TextUtils.isEmpty(this.name)) {
            propertyLabel = LanguageHandler.instance.getString("field_" + propertyName);
            validationSummary.getErrors().put(propertyName, new ValidationError(Profile.ERROR_INVALID, propertyLabel, 0, 0, 0));
            validationSummary.setValid(false);
        }

        return validationSummary;
    }
}
