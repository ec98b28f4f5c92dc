-- Source of src/main/assets/FujitsuDatabase, the SQLite file that model/TemperatureDatabaseAdapter
-- copies into the app's database and queries (tables and columns as named there).
-- The asset is made from this file with python3's sqlite3 module, from the project root:
--   rm -f src/main/assets/FujitsuDatabase && python3 -c "import sqlite3; db = sqlite3.connect('src/main/assets/FujitsuDatabase'); db.executescript(open('src/main/sql/FujitsuDatabase.sql').read()); db.close()"
-- Rebuild it after every change here, and raise DATABASE_VERSION in the adapter with user_version below.

PRAGMA user_version = 6;

-- The copied file is opened by SQLiteOpenHelper too, which keeps its locale here.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- Set temperatures. adjust_temperature holds tenths of a degree Celsius; the app divides it by 10
-- and looks the text of that float ("24.0", "22.2") up in ComCelsius (getCelsius, getFahrenheit).
-- In Fahrenheit the app looks the whole degree up in DisplayFahrenheit and sends DisplayCelsius * 10
-- (getCelsiusForFahrenheit); a unit change maps DisplayCelsius to DisplayFahrenheit
-- (getFahrenheitForCelsius). The first matching row wins, so the 0.5 degree rows come first.
CREATE TABLE TemperatureConvertion (
    ComCelsius REAL NOT NULL,
    DisplayCelsius REAL NOT NULL,
    DisplayFahrenheit REAL NOT NULL
);

-- The 0.5 degree steps of the dashboard and the schedules (adjust_temp_res_C 5), 10.0 to 32.0 C.
WITH RECURSIVE c(v) AS (SELECT 10.0 UNION ALL SELECT v + 0.5 FROM c WHERE v < 32.0)
INSERT INTO TemperatureConvertion (ComCelsius, DisplayCelsius, DisplayFahrenheit)
SELECT v, v, round(v * 9.0 / 5.0 + 32.0) FROM c;

-- The whole Fahrenheit degrees (adjust_temp_res_F 10), 50 to 90 F, as the unit stores them when
-- set in Fahrenheit (Celsius to a tenth); shown in Celsius at the nearest 0.5 step.
WITH RECURSIVE f(v) AS (SELECT 50.0 UNION ALL SELECT v + 1.0 FROM f WHERE v < 90.0)
INSERT INTO TemperatureConvertion (ComCelsius, DisplayCelsius, DisplayFahrenheit)
SELECT round((v - 32.0) * 5.0 / 9.0, 1), round((v - 32.0) * 5.0 / 9.0 * 2.0) / 2.0, v FROM f
WHERE round((v - 32.0) * 5.0 / 9.0, 1) NOT IN (SELECT ComCelsius FROM TemperatureConvertion);

-- Room temperatures. display_temperature holds (Celsius + 50) * 100: 4000 to 9500 are -10.00 to
-- 45.00 C (RoomTemperatureUtils shows "--" outside that range) and 0 is the -50 C / -58 F the
-- dashboard shows as it is. getDisplayTempFahrenheit reads whole degrees.
CREATE TABLE DisplayTemperatureConversion (
    display_temperature INTEGER NOT NULL,
    celsius REAL NOT NULL,
    fahrenheit INTEGER NOT NULL
);

INSERT INTO DisplayTemperatureConversion VALUES (0, -50.0, -58);
WITH RECURSIVE d(v) AS (SELECT 4000 UNION ALL SELECT v + 1 FROM d WHERE v < 9500)
INSERT INTO DisplayTemperatureConversion (display_temperature, celsius, fahrenheit)
SELECT v, (v - 5000) / 100.0, CAST(round((v - 5000) / 100.0 * 9.0 / 5.0 + 32.0) AS INTEGER) FROM d;

-- Error codes of the error_code property: the code shown (error_hex_value) and the name of the
-- string resource with its description (error_value, res/values/strings_dialogs.xml).
CREATE TABLE ErrorCodes (
    error_code INTEGER NOT NULL,
    error_value TEXT NOT NULL,
    error_hex_value TEXT NOT NULL
);

INSERT INTO ErrorCodes (error_code, error_value, error_hex_value) VALUES
    (2, 'error_code_indoor_outdoor_communication', '0002'),
    (3, 'error_code_remote_controller_communication', '0003'),
    (4, 'error_code_network_adapter_communication', '0004'),
    (5, 'error_code_room_temperature_sensor', '0005'),
    (6, 'error_code_indoor_heat_exchanger_sensor', '0006'),
    (7, 'error_code_indoor_fan_motor', '0007'),
    (8, 'error_code_drain', '0008'),
    (9, 'error_code_outdoor_temperature_sensor', '0009'),
    (10, 'error_code_outdoor_fan_motor', '000A'),
    (11, 'error_code_compressor', '000B'),
    (12, 'error_code_high_pressure', '000C'),
    (13, 'error_code_low_refrigerant', '000D'),
    (14, 'error_code_power_supply', '000E'),
    (15, 'error_code_zone_controller', '000F');

-- Countries offered by CountrySelectionFragment and the cloud region each uses (RegionUtils:
-- US, EU, CHINA). getCountryList drops "China", which only China builds use.
CREATE TABLE RegionMap (
    Region TEXT NOT NULL,
    Country TEXT NOT NULL
);

INSERT INTO RegionMap (Region, Country) VALUES
    ('US', 'United States'), ('US', 'Canada'), ('US', 'Mexico'), ('US', 'Puerto Rico'),
    ('US', 'Bahamas'), ('US', 'Barbados'), ('US', 'Jamaica'), ('US', 'St. Lucia'),
    ('US', 'Trinidad and Tobago'), ('US', 'Dominican Republic'), ('US', 'Costa Rica'),
    ('US', 'Panama'), ('US', 'Colombia'), ('US', 'Peru'), ('US', 'Chile'), ('US', 'Argentina'),
    ('US', 'Brazil'), ('US', 'Australia'), ('US', 'New Zealand'), ('US', 'Japan'),
    ('US', 'South Korea'), ('US', 'Taiwan'), ('US', 'Hong Kong'), ('US', 'Singapore'),
    ('US', 'Malaysia'), ('US', 'Thailand'), ('US', 'Philippines'), ('US', 'Indonesia'),
    ('US', 'Vietnam'), ('US', 'India'),
    ('EU', 'United Kingdom'), ('EU', 'Ireland'), ('EU', 'France'), ('EU', 'Germany'),
    ('EU', 'Italy'), ('EU', 'Spain'), ('EU', 'Portugal'), ('EU', 'Netherlands'),
    ('EU', 'Belgium'), ('EU', 'Luxembourg'), ('EU', 'Switzerland'), ('EU', 'Austria'),
    ('EU', 'Denmark'), ('EU', 'Norway'), ('EU', 'Sweden'), ('EU', 'Finland'), ('EU', 'Iceland'),
    ('EU', 'Poland'), ('EU', 'Czech Republic'), ('EU', 'Slovakia'), ('EU', 'Hungary'),
    ('EU', 'Slovenia'), ('EU', 'Croatia'), ('EU', 'Serbia'), ('EU', 'Romania'),
    ('EU', 'Bulgaria'), ('EU', 'Greece'), ('EU', 'Cyprus'), ('EU', 'Malta'), ('EU', 'Estonia'),
    ('EU', 'Latvia'), ('EU', 'Lithuania'), ('EU', 'Turkey'), ('EU', 'Israel'),
    ('EU', 'United Arab Emirates'), ('EU', 'Saudi Arabia'), ('EU', 'Qatar'), ('EU', 'Kuwait'),
    ('EU', 'Bahrain'), ('EU', 'Oman'), ('EU', 'Jordan'), ('EU', 'Egypt'), ('EU', 'Morocco'),
    ('EU', 'South Africa'),
    ('CHINA', 'China');

-- Terms and conditions: one plain-text file in assets per region, for every country.
CREATE TABLE toi_mapping (
    terms_and_conditions TEXT NOT NULL,
    region TEXT NOT NULL,
    country TEXT NOT NULL
);

INSERT INTO toi_mapping (terms_and_conditions, region, country)
SELECT CASE Region
           WHEN 'EU' THEN 'terms_and_conditions_eu.txt'
           WHEN 'CHINA' THEN 'terms_and_conditions_china.txt'
           ELSE 'terms_and_conditions_us.txt'
       END, Region, Country
FROM RegionMap;
