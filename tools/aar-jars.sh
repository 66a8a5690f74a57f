#!/usr/bin/env bash
# Make AndroidX-style AAR dependencies usable by plain Maven.
# Repeats `mvn dependency:resolve` until it succeeds; for every "G:A:jar:V" Maven cannot find,
# downloads G:A:V:aar (one helper-pom run per round) and writes the AAR's classes.jar next to it in
# the local repository as A-V.jar (untracked local file => Maven accepts it; the AAR's own POM,
# already downloaded, keeps transitive resolution working). Also installs the tiny build extension
# that maps <type>aar</type> to that same .jar. Usage: tools/aar-jars.sh [local-repo]  (run in project dir)
set -euo pipefail
REPO=${1:-$(sed -n "s/.*-Dmaven.repo.local=\([^ ]*\).*/\1/p" .mvn/maven.config 2>/dev/null || true)}
REPO=${REPO:-$HOME/.m2/repository}
HERE=$(cd "$(dirname "$0")" && pwd)
TMP=$(mktemp -d); trap 'rm -rf "$TMP"' EXIT
if [ ! -f "$REPO/dev/velrevel/build/aar-as-jar/1/aar-as-jar-1.jar" ]; then
  (cd "$HERE/aar-as-jar" && jar cf "$TMP/aar-as-jar.jar" META-INF)
  (cd "$TMP" && mvn -B -q -Dmaven.repo.local="$REPO" install:install-file -Dfile="$TMP/aar-as-jar.jar" \
     -DgroupId=dev.velrevel.build -DartifactId=aar-as-jar -Dversion=1 -Dpackaging=jar)
fi
for round in $(seq 1 10); do
  if mvn -B -Dmaven.repo.local="$REPO" dependency:resolve -DincludeScope=test > "$TMP/out.log" 2>&1; then
    echo "aar-jars: resolution OK after $((round-1)) fix-up round(s)"; exit 0; fi
  sed -n -e 's/.*following artifacts could not be resolved: \(.*\)/\1/p' -e 's/.*Could not find artifact \([^ ]*\).*/\1/p' "$TMP/out.log" \
    | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.-]+' | sort -u > "$TMP/missing"
  if [ ! -s "$TMP/missing" ]; then grep ERROR "$TMP/out.log" | head -20; echo "aar-jars: unfixable failure"; exit 1; fi
  echo "aar-jars: round $round: $(wc -l < "$TMP/missing") missing jars, fetching AARs"
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aar-fetch</artifactId><version>1</version><dependencies>'
    while IFS=: read -r g a t v; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
      echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < "$TMP/missing"
    echo '</dependencies></project>'; } > "$TMP/pom.xml"
  (cd "$TMP" && mvn -B -q -Dmaven.repo.local="$REPO" dependency:resolve) || { echo "aar-jars: some AARs not found either"; exit 1; }
  while IFS=: read -r g a t v; do
    d="$REPO/${g//.//}/$a/$v"
    rm -f "$d/$a-$v.jar.lastUpdated"
    if unzip -l "$d/$a-$v.aar" classes.jar >/dev/null 2>&1; then unzip -p "$d/$a-$v.aar" classes.jar > "$d/$a-$v.jar"
    else (mkdir -p "$TMP/empty" && cd "$TMP/empty" && jar cf "$d/$a-$v.jar" -C . .); fi   # AAR without code
  done < "$TMP/missing"
done
echo "aar-jars: gave up"; exit 1
