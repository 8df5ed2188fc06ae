#!/usr/bin/env bash
# Prépare les stand-ins du connecteur (rien de ceci n'est du code du connecteur) :
#  1. Certificates/keystore.jks : clé et certificat TLS partagés par le connecteur et le serveur
#     de remplacement (stubs/ServeurRaltara.java), mot de passe : le littéral de Client.java ;
#  2. Apicrypt.jar : programme de remplacement d'Apicrypt (stubs/Apicrypt.java) ;
#  3. serveur de temps : chrony (stubs/chrony.conf) sur 127.0.0.1:11123, démarré s'il ne tourne pas ;
#  4. carte CPS : jeton SoftHSM2 "CPS" (code porteur 1234) avec une clé et un certificat de
#     signature (EKU 1.3.6.1.5.5.7.3.4, spécialité 1.2.250.1.71.4.2.5) et d'authentification
#     (EKU 1.3.6.1.5.5.7.3.2), une clé et un certificat sans usage étendu (EKU), CN : le numéro
#     national (NUMERO_NATIONAL, 899700000001 par défaut) ;
#  5. navigateur du système : stubs/navigateur-systeme.desktop, gestionnaire http/https par défaut de
#     l'utilisateur, qui note les adresses dans pages-ouvertes.txt.
# Lancé depuis n'importe où, il travaille à la racine du projet ; il ne refait pas ce qui existe.
set -euo pipefail
cd "$(dirname "$0")/.."

MOT_DE_PASSE='<KEYSTORE_PASSWORD>'
if [ ! -f Certificates/keystore.jks ]; then
  mkdir -p Certificates
  keytool -genkeypair -alias raltara -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=localhost, O=Raltara" -ext "san=dns:localhost,ip:127.0.0.1" \
    -keystore Certificates/keystore.jks -storetype JKS -storepass "$MOT_DE_PASSE" -keypass "$MOT_DE_PASSE"
fi

if [ ! -f Apicrypt.jar ]; then
  javac -d target/apicrypt stubs/Apicrypt.java
  jar cfe Apicrypt.jar Apicrypt -C target/apicrypt .
fi

mkdir -p ~/.local/share/applications
sed "s|@RACINE@|$PWD|" stubs/navigateur-systeme.desktop > ~/.local/share/applications/navigateur-systeme.desktop
gio mime x-scheme-handler/http navigateur-systeme.desktop >/dev/null
gio mime x-scheme-handler/https navigateur-systeme.desktop >/dev/null

pgrep -f "$PWD/stubs/chrony.conf" >/dev/null || chronyd -x -f "$PWD/stubs/chrony.conf"

MODULE=/usr/lib/softhsm/libsofthsm2.so
NUMERO_NATIONAL=${NUMERO_NATIONAL:-899700000001}
if ! softhsm2-util --show-slots | grep -q "Label: *CPS *$"; then
  softhsm2-util --init-token --free --label CPS --pin 1234 --so-pin 12345678
  travail=$(mktemp -d)
  carte() { # nom id usage (vide : aucun) [extension]
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/O=Carte CPS de test/CN=$NUMERO_NATIONAL" \
      -keyout "$travail/$1.key" -out "$travail/$1.pem" ${3:+-addext "extendedKeyUsage=$3"} ${4:+-addext "$4"}
    openssl pkcs8 -topk8 -nocrypt -in "$travail/$1.key" -outform DER -out "$travail/$1.p8"
    openssl x509 -in "$travail/$1.pem" -outform DER -out "$travail/$1.der"
    pkcs11-tool --module "$MODULE" --token-label CPS --login --pin 1234 \
      --write-object "$travail/$1.p8" --type privkey --id "$2" --label "$1"
    pkcs11-tool --module "$MODULE" --token-label CPS --login --pin 1234 \
      --write-object "$travail/$1.der" --type cert --id "$2" --label "$1"
  }
  carte signature 01 emailProtection "1.2.250.1.71.4.2.5=ASN1:UTF8String:SM54"
  carte authentification 02 clientAuth
  carte chiffrement 03 ""
  rm -rf "$travail"
fi
