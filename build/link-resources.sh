#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aars and target/test-aars.
# Puts the AARs' classes on the class paths, and links the app's and the AARs' resources with
# Debian's aapt into target/resources.ap_, writing the libraries' R classes (see README).
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes"

res=()
pkgs=()
for f in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -qo "$d/classes.jar" -d "$T/classes"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        # Only the packages whose classes use their own R get one (aapt's R writer is slow).
        if unzip -p "$d/classes.jar" | grep -ac "${pkg//.//}/R\\$" > /dev/null; then
            pkgs+=("$pkg")
        fi
    fi
    if [ -d "$d/res" ]; then
        # These resources were written for aapt2; aapt v1 needs these rewrites.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
            -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
            -e 's/<attr format="[^"]*" \(name="android:[^"]*"\)/<attr \1/g' {} +
        find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
        res+=(-S "$d/res")
    fi
done

# Test-only AARs (androidx.test's monitor, brought by Robolectric): their classes go into a folder
# that surefire adds to the test class path (in test-classes, surefire would scan them for tests).
for f in "$T"/test-aars/*.aar; do
    [ -f "$T/aars/$(basename "$f")" ] && continue
    unzip -p "$f" classes.jar > "$T/aar/test.jar"
    unzip -qo "$T/aar/test.jar" -d "$T/test-aar-classes"
done

# API 29's framework-res that aapt links against has no specialUse service type: aapt gets a copy
# without the types (Robolectric reads the manifest itself).
sed '/android:foregroundServiceType=/d' src/main/AndroidManifest.xml > "$T/aar/AndroidManifest.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$T/aar/AndroidManifest.xml" -S src/main/res "${res[@]}" \
    -I "$FW" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
# The committed R classes are the ones compiled.
rm -f "$T/generated-sources/r/fr/gardevex/R.java" "$T/generated-sources/r/androidx/fragment/R.java"
