#!/usr/bin/env bash
# Запуск программы так, как её запускает пользователь: заглушка сервера Kaisa в фоне, затем клиент.
# Порт заглушки - переменная KAISA_PORT (по умолчанию 8080), её данные и журналы - в папке run/.
# Клиент запускается снова, пока выходит с кодом 100 (перезапуск, установка обновления); заглушка работает дальше.
# Аргументы run.sh - параметры JVM клиента (например, -Djcp.keystore=... -Djcp.keystore.password=...).
set -euo pipefail
cd "$(dirname "$0")"
port=${KAISA_PORT:-8080}
mkdir -p run
mvn -B -q install -DskipTests
mvn -B -q -f 002_desktopClient/pom.xml dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile="$PWD/run/client.classpath"
mvn -B -q -f stubs/kaisa-server/pom.xml exec:java -Dkaisa.port="$port" -Dkaisa.home="$PWD/run" > run/kaisa-server.out 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until (exec 3<>"/dev/tcp/localhost/$port") 2>/dev/null; do
    kill -0 $server 2>/dev/null || { cat run/kaisa-server.out; exit 1; }
    sleep 1
done
echo "Заглушка сервера: http://localhost:$port"
# JVM клиента - как у javafx-maven-plugin: модули JavaFX на module path, класс и --add-exports из 002_desktopClient/pom.xml
# (mvn javafx:run отдаёт вместо кода 100 свой код 1); jar-файлы, распакованные в папку клиента из обновления
# (Updater), идут в classpath впереди сборки - как установленная программа
classpath=$(< run/client.classpath)
modules=$(tr ':' '\n' <<< "$classpath" | grep /org/openjfx/ | paste -sd:)
main=$(sed -n 's:.*<mainClass>\(.*\)</mainClass>.*:\1:p' 002_desktopClient/pom.xml)
mapfile -t options < <(grep -o -- '--add-exports=[^<]*' 002_desktopClient/pom.xml)
cd 002_desktopClient
code=100
while [ $code -eq 100 ]; do
    code=0
    java --module-path "$modules" --add-modules javafx.controls,javafx.fxml,javafx.web,javafx.swing,javafx.media \
        "${options[@]}" "$@" -cp "*:target/classes:$classpath" $main || code=$?
done
exit $code
