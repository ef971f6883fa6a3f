{"Datum": "06.01.2027", "Stand": "06.01.2027 07:30", "Hinweise": ["Die 7. Stunde endet heute um 13:40 Uhr."],
 "Vertretung": [
  {"Klasse": "10b", "ID": 1, "Stunde": "1", "VorLehr": "MUE", "VorFach": "M", "VorRaum": "101", "Infos": "Ausfall"},
  {"Klasse": "10b", "ID": 2, "Stunde": "2", "VorLehr": "MUE", "NachLehr": "SCH", "VorFach": "M", "NachFach": "D", "VorRaum": "101", "NachRaum": "204", "Infos": ""},
  {"Klasse": "5a", "ID": 3, "Stunde": "3", "VorLehr": "KLE", "NachLehr": "BRA", "VorFach": "E", "VorRaum": "012"},
  {"Klasse": "(10b)", "ID": 4, "Stunde": "4", "VorLehr": "WEB", "NachLehr": "KOH", "VorFach": "Ch", "NachRaum": "[NW2]", "Infos": "Aufgaben im Raum"},
  {"Klasse": "A22/x", "ID": 5, "Stunde": "5-6", "VorLehr": "LAN", "VorFach": "ph1", "VorRaum": "NW1", "Infos": "fällt aus"}
 ]}
