#!/usr/bin/env bash
# Bouwt de Android-bronnen van de app, zoals de Android-buildtools dat zouden doen:
#  - de classes.jar van elke AAR (gekopieerd naar target/aar) komt in target/classes;
#  - de res/ van de AAR's, van Capacitor en van de app worden met aapt2 gecompileerd en
#    gelinkt tot target/resources.apk, met de R-klassen van de bibliotheken erbij;
#  - de assets van Capacitor en van de app gaan mee in dat apk-bestand.
# De id's van de app komen uit src/main/java/nl/zenvator/p2000/R.java (--stable-ids), zodat
# die R-klasse de R van de app blijft.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
W=$T/android-bronnen
rm -rf "$W" "$T/generated-sources/r" "$T/assets"
mkdir -p "$W/aar" "$W/flat" "$T/classes" "$T/generated-sources/r" "$T/assets"

# De framework-bronnen waartegen gelinkt wordt (Android 14).
mkdir -p "$W/android"
unzip -q -o "$T/android-all-link.jar" resources.arsc AndroidManifest.xml -d "$W/android"
(cd "$W/android" && zip -q -0 ../android.apk resources.arsc AndroidManifest.xml)

pakketten=com.getcapacitor.android
overlays=()
for aar in "$T"/aar/*.aar; do
    naam=$(basename "$aar" .aar)
    uit="$W/aar/$naam"
    mkdir -p "$uit"
    unzip -q -o "$aar" -d "$uit"
    unzip -q -o "$uit/classes.jar" -d "$T/classes"
    for jar in "$uit"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
    done
    pakketten="$pakketten:$(grep -o 'package="[^"]*"' "$uit/AndroidManifest.xml" | cut -d'"' -f2)"
    if [ -d "$uit/res" ] && [ -n "$(ls -A "$uit/res")" ]; then
        aapt2 compile --dir "$uit/res" -o "$W/flat/$naam.zip"
        overlays+=(-R "$W/flat/$naam.zip")
    fi
done
aapt2 compile --dir "$CAP/res" -o "$W/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$W/flat/app.zip"

# Stabiele id's uit de R.java van de app: "nl.zenvator.p2000:color/p2000_accent = 0x7f050052".
# In stijlnamen staat in R een '_' voor de '.' van de bron.
awk '/static final class/ { type = $5 }
     /public static int/ { split($4, d, "="); sub(";", "", d[2]); naam = d[1];
                           if (type == "style") gsub("_", ".", naam);
                           print "nl.zenvator.p2000:" type "/" naam " = " d[2] }' \
    src/main/java/nl/zenvator/p2000/R.java > "$W/stabiele-ids.txt"

cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
aapt2 link -o "$T/resources.apk" -I "$W/android.apk" --manifest src/main/AndroidManifest.xml -A "$T/assets" \
    "${overlays[@]}" -R "$W/flat/capacitor.zip" -R "$W/flat/app.zip" --auto-add-overlay \
    --stable-ids "$W/stabiele-ids.txt" --java "$T/generated-sources/r" --extra-packages "$pakketten"
# De R van de app zelf staat al in src/main/java.
rm "$T/generated-sources/r/nl/zenvator/p2000/R.java"
