#!/usr/bin/env bash
# Fetches the AARs of build/aars.txt into target/aars and unpacks them: their classes go on the class path
# (androidx.test's monitor on the test one), their resources are compiled with the app's by
# Debian's aapt v1 into target/resources.ap_, with R classes for the library packages in target/gen.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
# Listed flat: the androidx POMs name their dependencies without <type>aar</type>.
if [ ! -d $T/aars ]; then
  mkdir -p $T
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>aars</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
    while IFS=: read -r g a v; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < build/aars.txt
    echo '</dependencies></project>'; } > $T/aars.pom
  mvn -q -B -f $T/aars.pom org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies -DoutputDirectory=aars
fi
rm -rf $T/aar $T/gen
mkdir -p $T/aar $T/gen $T/classes $T/test-classes
RES=()
PKGS=()
for f in $T/aars/*.aar; do
  n=$(basename "$f" .aar)
  d=$T/aar/$n
  unzip -qo "$f" -d "$d"
  out=$T/classes
  [[ $n == monitor-* ]] && out=$T/test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    # aapt v1 reads neither bare <id/> items, formats on android: attrs, nor @id/ to new ids.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    RES+=(-S "$d/res")
    PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/resources.ap_
# The app keeps its own R.java with its numbers (res/values/public.xml pins them).
rm $T/gen/com/quaretia/boop/R.java
